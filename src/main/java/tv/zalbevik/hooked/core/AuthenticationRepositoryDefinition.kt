/*
 * Koin definition that wires AuthenticationRepository from a service, shared preferences,
 * analytics and a Context, each resolved from the scope by type.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository

object AuthenticationRepositoryDefinition: Function2<Scope, DefinitionParameters, AuthenticationRepository> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): AuthenticationRepository {
        // The parameters argument is ignored, and every dependency comes from the scope.
        return AuthenticationRepository(
                service = scope.get(),
                sharedPreferences = scope.get(),
                analytics = scope.get(),
                context = scope.get()
        )
    }
}
