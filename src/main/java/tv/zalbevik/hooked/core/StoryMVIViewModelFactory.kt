/*
 * Supplies StoryMVIViewModel to Koin. It resolves seven dependencies from the scope, namely the
 * story repository, stylesheet parser, paywall manager, Analytics, EventPublisher, Context and
 * shared preferences, and passes them to the constructor by position.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import com.solbemex.storystylesheet.StoryStylesheetParser
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.EventPublisher
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.features.story.StoryMVIViewModel
import tv.zalbevik.hooked.features.story.StoryRepository

internal object StoryMVIViewModelFactory : (Scope, DefinitionParameters) -> StoryMVIViewModel {

  override fun invoke(scope: Scope, params: DefinitionParameters): StoryMVIViewModel {
    // The lookups run in this order and each throws on a missing definition, so the first absent
    // dependency stops construction.
    val repository = scope.get<StoryRepository>()
    val storyStylesheetParser = scope.get<StoryStylesheetParser>()
    val paywallManager = scope.get<PaywallManager>()
    val analytics = scope.get<Analytics>()
    val publisher = scope.get<EventPublisher>()
    val context = scope.get<Context>()
    val preferences = scope.get<SharedPreferences>()
    return StoryMVIViewModel(
      repository,
      storyStylesheetParser,
      paywallManager,
      analytics,
      publisher,
      context,
      preferences
    )
  }
}
