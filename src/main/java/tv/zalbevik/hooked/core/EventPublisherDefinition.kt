/*
 * Koin definition that builds EventPublisher from a network service and preferences, both resolved
 * from the scope.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.analytics.EventPublisher

object EventPublisherDefinition: Function2<Scope, DefinitionParameters, EventPublisher> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): EventPublisher {
        // Both arguments are resolved by type, so each must be registered before this definition
        // is invoked.
        return EventPublisher(
                service = scope.get(),
                preferences = scope.get()
        )
    }
}
