/*
 * Builds the app's Koin dependency graph and the networking helpers around it. Each entry maps a
 * type to a definition value. A single entry gives one shared instance, the ExoPlayer factory
 * gives a new one per lookup, and a viewModel entry is tied to Android ViewModel scope. The
 * helpers form a chain: an OkHttpClient carrying HookedInterceptor feeds a Retrofit.Builder aimed
 * at the backend's parse path, which then yields HookedService. Event publishing gets its own
 * client and Retrofit, built apart from that chain.
 */
package tv.zalbevik.hooked.core

import android.content.SharedPreferences
import android.content.Context
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.core.network.EventPublisherInterceptor
import tv.zalbevik.hooked.core.network.HookedInterceptor

import com.amplitude.api.AmplitudeClient
import com.facebook.appevents.AppEventsLogger
import com.google.android.exoplayer2.ExoPlayer
import com.google.firebase.analytics.FirebaseAnalytics
import com.solbemex.storystylesheet.StoryStylesheetParser

import okhttp3.OkHttpClient

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

import retrofit2.Retrofit

import tv.zalbevik.hooked.analytics.AmplitudeAnalytics
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.EventPublisher
import tv.zalbevik.hooked.core.network.EventPublisherService
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.account.ProfileRepository
import tv.zalbevik.hooked.features.account.ProfileViewModel
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository
import tv.zalbevik.hooked.features.chatbot.ChatbotViewModel
import tv.zalbevik.hooked.features.discover.DiscoverRepository
import tv.zalbevik.hooked.features.discover.DiscoverViewModel
import tv.zalbevik.hooked.features.episodes.EpisodesRepository
import tv.zalbevik.hooked.features.episodes.EpisodesViewModel
import tv.zalbevik.hooked.features.feed.FeedRepository
import tv.zalbevik.hooked.features.feed.FeedViewModel
import tv.zalbevik.hooked.features.initialization.InitializationRepository
import tv.zalbevik.hooked.features.paywall.BillingManager
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.features.paywall.PaywallViewModel
import tv.zalbevik.hooked.features.story.StoryMVIViewModel
import tv.zalbevik.hooked.features.story.StoryRepository

/**
 * Koin resolves dependencies by each entry's type argument, so consumers request
 * SharedPreferences, Analytics and so on by type. A single is created lazily on first request, not
 * in this listing order.
 */
val appModule = module {
    single<SharedPreferences>(definition = SharedPreferencesDefinition)
    single<AmplitudeClient>(definition = AmplitudeClientFactory)
    single<AppEventsLogger>(definition = AppEventsLoggerDefinition)
    single<FirebaseAnalytics>(definition = FirebaseAnalyticsDefinition)
    single<EventPublisherService>(definition = EventPublisherServiceDefinition)
    single<EventPublisher>(definition = EventPublisherDefinition)
    single<Analytics>(definition = AnalyticsDefinition)
    single<AmplitudeAnalytics>(definition = AmplitudeAnalyticsDefinition)
    single<PaywallManager>(definition = PaywallManagerDefinition)
    // General services
    single<AuthenticationRepository>(definition = AuthenticationRepositoryDefinition)
    single<InitializationRepository>(definition = InitializationRepositoryDefinition)
    // Feature level services
    single<StoryRepository>(definition = StoryRepositoryDefinition)
    single<FeedRepository>(definition = FeedRepositoryDefinition)
    single<DiscoverRepository>(definition = DiscoverRepositoryDefinition)
    single<ProfileRepository>(definition = ProfileRepositoryDefinition)
    single<BillingManager>(definition = BillingManagerDefinition)
    single<EpisodesRepository>(definition = EpisodesRepositoryDefinition)
    // Networking
    single<OkHttpClient>(definition = OkHttpClientDefinition)
    // The builder is shared rather than a built Retrofit, so every build from it starts with the
    // same client, base URL, converter and call adapter.
    single<Retrofit.Builder>(definition = RetrofitBuilderFactory)
    single<HookedService>(definition = HookedServiceFactory)
    // Story custom util
    single<StoryStylesheetParser>(definition = StoryStylesheetParserFactory)
    // Android services
    factory<ExoPlayer>(definition = ExoPlayerDefinition)
    // ViewModels
    viewModel<StoryMVIViewModel>(definition = StoryMVIViewModelFactory)
    viewModel<PaywallViewModel>(definition = PaywallViewModelFactory)
    viewModel<FeedViewModel>(definition = FeedViewModelFactory)
    viewModel<DiscoverViewModel>(definition = DiscoverViewModelFactory)
    viewModel<ProfileViewModel>(definition = ProfileViewModelDefinition)
    viewModel<EpisodesViewModel>(definition = EpisodesViewModelDefinition)
    viewModel<ChatbotViewModel>(definition = ChatbotViewModelDefinition)
}

/**
 * Returns the builder unbuilt so that provideHookedService can build it. Retrofit needs a base URL
 * ending in a slash, and a relative endpoint path such as "a/b" resolves to BACKEND_URL +
 * "/parse/a/b".
 */
internal fun provideRetrofit(client: OkHttpClient): Retrofit.Builder {
    return Retrofit.Builder()
            .baseUrl(BuildConfig.BACKEND_URL + "/parse/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
}

/**
 * Every request through this client passes one HookedInterceptor, created once here with the given
 * context and preferences.
 */
internal fun provideDefaultOkhttpClient(context: Context, sharedPreferences: SharedPreferences): OkHttpClient {
    return OkHttpClient.Builder()
            .addInterceptor(HookedInterceptor(context, sharedPreferences))
            .build()
}

/**
 * Each call runs build() again, so two calls give two separate Retrofit and service instances.
 */
fun provideHookedService(builder: Retrofit.Builder): HookedService {
    return builder.build().create(HookedService::class.java)
}

/**
 * Uses a private OkHttpClient with only EventPublisherInterceptor, so event calls skip
 * HookedInterceptor and share no connection pool with the main client. EVENT_PUBLICATION_URL must
 * itself end in a slash, or build() throws.
 */
fun provideEventPublisherService(context: Context): EventPublisherService {
    val client = OkHttpClient.Builder()
            .addInterceptor(EventPublisherInterceptor(context))
            .build()
    return Retrofit.Builder()
            .baseUrl(BuildConfig.EVENT_PUBLICATION_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(EventPublisherService::class.java)
}
