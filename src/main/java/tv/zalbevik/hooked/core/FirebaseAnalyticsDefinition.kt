/*
 * Koin definition returning the FirebaseAnalytics instance for the Context resolved from the
 * scope.
 */
package tv.zalbevik.hooked.core

import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FirebaseAnalyticsDefinition: Function2<Scope, DefinitionParameters, FirebaseAnalytics> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): FirebaseAnalytics {
        // getInstance hands back Firebase's shared instance, so repeated invocations yield the
        // same object.
        return FirebaseAnalytics.getInstance(scope.get())
    }
}
