/*
 * Koin definition building PaywallManager from shared preferences resolved from the scope.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.features.paywall.PaywallManager

object PaywallManagerDefinition: Function2<Scope, DefinitionParameters, PaywallManager> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): PaywallManager {
        // Definition parameters go unused, and only the preferences dependency is looked up.
        return PaywallManager(sharedPreferences = scope.get())
    }
}
