/*
 * Koin definition that creates a Facebook app-events logger bound to the Context registered in the
 * scope.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import com.facebook.appevents.AppEventsLogger
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AppEventsLoggerDefinition: Function2<Scope, DefinitionParameters, AppEventsLogger> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): AppEventsLogger {
        // Resolving Context fails if none was registered, so the Koin start-up must supply one.
        return AppEventsLogger.newLogger(scope.get<Context>())
    }
}
