package tv.zalbevik.hooked.core.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the app on every event sent to the event-publication service.
 */
class EventPublisherInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain.request().newBuilder()
                .header("X-App-Package", context.packageName)
                .build()
        )
    }
}
