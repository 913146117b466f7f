/*
 * Supplies FeedViewModel to Koin. It resolves the feed repository, stylesheet parser, shared
 * preferences and Context from the scope and passes them to the constructor in that order.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import com.solbemex.storystylesheet.StoryStylesheetParser
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.features.feed.FeedRepository
import tv.zalbevik.hooked.features.feed.FeedViewModel

internal object FeedViewModelFactory : (Scope, DefinitionParameters) -> FeedViewModel {

  override fun invoke(scope: Scope, params: DefinitionParameters): FeedViewModel {
    // A failed lookup here or on the lines below throws before the constructor runs.
    val feedRepository = scope.get<FeedRepository>()
    val storyStylesheetParser = scope.get<StoryStylesheetParser>()
    val preferences = scope.get<SharedPreferences>()
    val context = scope.get<Context>()
    return FeedViewModel(
      feedRepository,
      storyStylesheetParser,
      preferences,
      context
    )
  }
}
