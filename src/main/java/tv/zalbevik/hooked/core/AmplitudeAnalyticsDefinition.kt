package tv.zalbevik.hooked.core

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.analytics.AmplitudeAnalytics

/**
 * A Koin definition that builds AmplitudeAnalytics from the Android context. The client and the
 * preferences are resolved by type from the same scope, and the definition parameters go unused.
 */
object AmplitudeAnalyticsDefinition: Function2<Scope, DefinitionParameters, AmplitudeAnalytics> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): AmplitudeAnalytics {
        return AmplitudeAnalytics(
                context = scope.androidContext(),
                amplitudeClient = scope.get(),
                preferences = scope.get()
        )
    }
}
