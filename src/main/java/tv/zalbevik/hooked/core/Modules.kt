package tv.zalbevik.hooked.core

import android.content.SharedPreferences

import com.amplitude.api.AmplitudeClient
import com.facebook.appevents.AppEventsLogger
import com.google.android.exoplayer2.ExoPlayer
import com.google.firebase.analytics.FirebaseAnalytics
import com.solbemex.storystylesheet.StoryStylesheetParser

import okhttp3.OkHttpClient

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

import retrofit2.Retrofit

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
 * Koin builds each single lazily on first request and keeps it for the container's lifetime, so
 * declaration order here does not matter. ExoPlayer is the only factory, so every injection gets
 * its own player and none is shared.
 */
val appModule = module {
    // The explicit type argument is the binding key. Consumers must request exactly this type, not
    // an implementation class.
    single<SharedPreferences> { sharedPreferencesDefinition }
    single<AmplitudeClient> { amplitudeClientDefinition }
    single<AppEventsLogger> { appEventsLoggerDefinition }
    single<FirebaseAnalytics> { firebaseAnalyticsDefinition }
    single<EventPublisherService> { eventPublisherServiceDefinition }
    single<EventPublisher> { eventPublisherDefinition }
    single<Analytics> { analyticsDefinition }
    single<PaywallManager> { paywallManagerDefinition }
    // General services
    single<AuthenticationRepository> { authenticationRepositoryDefinition }
    single<InitializationRepository> { initializationRepositoryDefinition }
    // Feature level services
    single<StoryRepository> { storyRepositoryDefinition }
    single<FeedRepository> { feedRepositoryDefinition }
    single<DiscoverRepository> { discoverRepositoryDefinition }
    single<ProfileRepository> { profileRepositoryDefinition }
    single<BillingManager> { billingManagerDefinition }
    single<EpisodesRepository> { episodesRepositoryDefinition }
    // Networking
    single<OkHttpClient> { okHttpClientDefinition }
    // Only the builder type is bound, so no ready-built Retrofit can be resolved from this module.
    single<Retrofit.Builder> { retrofitBuilderDefinition }
    single<HookedService> { hookedServiceDefinition }
    // Story custom util
    single<StoryStylesheetParser> { storyStylesheetParserDefinition }
    // Android services
    factory<ExoPlayer> { exoPlayerDefinition }
    // ViewModels
    viewModel<StoryMVIViewModel> { storyMVIViewModelDefinition }
    // These instances are tied to the owner's ViewModelStore. They survive configuration changes
    // and are cleared with the owner, unlike the singletons above.
    viewModel<PaywallViewModel> { paywallViewModelDefinition }
    viewModel<FeedViewModel> { feedViewModelDefinition }
    viewModel<DiscoverViewModel> { discoverViewModelDefinition }
    viewModel<ProfileViewModel> { profileViewModelDefinition }
    viewModel<EpisodesViewModel> { episodesViewModelDefinition }
    viewModel<ChatbotViewModel> { chatbotViewModelDefinition }
}
