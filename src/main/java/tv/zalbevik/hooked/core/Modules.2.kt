package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.zalbevik.hooked.core.network.EventPublisherInterceptor
import tv.zalbevik.hooked.core.network.EventPublisherService
import tv.zalbevik.hooked.core.network.HookedInterceptor
import tv.zalbevik.hooked.core.network.HookedService

/**
 * Koin creates these singles lazily on first get, so their order does not matter; HookedService
 * can resolve the OkHttpClient declared below it.
 */
val appModule = module {

    single(definition = SharedPreferencesDefinition)
    single { provideRetrofit(get()).build().create(HookedService::class.java) }
    single(definition = InitializationRepositoryDefinition)
    single(definition = StoryRepositoryDefinition)
    single(definition = FeedRepositoryDefinition)
    single(definition = DiscoverRepositoryDefinition)
    single(definition = ProfileRepositoryDefinition)
    single(definition = BillingManagerDefinition)
    single(definition = EpisodesRepositoryDefinition)
    single(definition = OkHttpClientDefinition)

}

/**
 * The base URL has a path, so it must keep its trailing slash or Retrofit rejects it at build
 * time.
 */
internal fun provideRetrofit(client: OkHttpClient): Retrofit.Builder {
    return Retrofit.Builder()
            .baseUrl("https://production.backend.example/parse/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
}

internal fun provideDefaultOkhttpClient(context: Context, sharedPreferences: SharedPreferences): OkHttpClient {
    return OkHttpClient.Builder()
            .addInterceptor(HookedInterceptor(context, sharedPreferences))
            .build()
}

fun provideHookedService(builder: Retrofit.Builder): HookedService {
    return builder.build().create(HookedService::class.java)
}

/**
 * Uses its own client, so event requests carry EventPublisherInterceptor but not
 * HookedInterceptor; each call builds a new client and service.
 */
fun provideEventPublisherService(context: Context): EventPublisherService {
    val client = OkHttpClient.Builder()
            .addInterceptor(EventPublisherInterceptor(context))
            .build()
    return Retrofit.Builder()
            .baseUrl("https://production.event-publication-service.backend.example")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(EventPublisherService::class.java)
}
