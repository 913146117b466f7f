package tv.zalbevik.hooked.core.network

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Interceptor
import okhttp3.Response
import tv.zalbevik.hooked.util.PARSE_APPLICATION_ID

/**
 * Adds the app's id, and the session token of the signed-in user when there is one, to every
 * backend call.
 */
class HookedInterceptor(private val context: Context, private val sharedPreferences: SharedPreferences) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("X-Parse-Application-Id", PARSE_APPLICATION_ID)
            .header("X-App-Package", context.packageName)
        sharedPreferences.getString("sessionToken", null)?.let {
            request.header("X-Parse-Session-Token", it)
        }
        return chain.proceed(request.build())
    }
}
