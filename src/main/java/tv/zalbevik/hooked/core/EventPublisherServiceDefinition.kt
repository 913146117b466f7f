/*
 * Koin definition that delegates construction of EventPublisherService to
 * provideEventPublisherService, passing a dependency resolved from the scope.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.core.network.EventPublisherService

object EventPublisherServiceDefinition: Function2<Scope, DefinitionParameters, EventPublisherService> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): EventPublisherService {
        // The type looked up is whatever that function's parameter declares, inferred by Kotlin.
        return provideEventPublisherService(scope.get())
    }
}
