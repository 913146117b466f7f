/*
 * Koin definition that assembles Analytics from the Android context plus five collaborators
 * resolved from the same scope.
 */
package tv.zalbevik.hooked.core

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.analytics.Analytics

object AnalyticsDefinition: Function2<Scope, DefinitionParameters, Analytics> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): Analytics {
        // Each scope.get() infers its type from the named parameter, so every one of those types
        // must be registered in the graph.
        return Analytics(
                context = scope.androidContext(),
                amplitudeClient = scope.get(),
                facebookLogger = scope.get(),
                firebaseAnalytics = scope.get(),
                eventPublisher = scope.get(),
                preferences = scope.get()
        )
    }
}
