/*
 * Supplies the StoryStylesheetParser to Koin, built from the scope's Context. The feed and story
 * view model definitions ask the scope for this type.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import com.solbemex.storystylesheet.StoryStylesheetParser
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StoryStylesheetParserFactory : (Scope, DefinitionParameters) -> StoryStylesheetParser {

  override fun invoke(scope: Scope, params: DefinitionParameters): StoryStylesheetParser {
    val context = scope.get<Context>()
    return StoryStylesheetParser(context)
  }
}
