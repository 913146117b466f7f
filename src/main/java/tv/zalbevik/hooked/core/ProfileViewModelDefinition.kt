/*
 * Koin definition that constructs ProfileViewModel from a repository and preferences, both
 * resolved from the scope by type.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.features.account.ProfileViewModel

object ProfileViewModelDefinition: Function2<Scope, DefinitionParameters, ProfileViewModel> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): ProfileViewModel {
        // Each invocation creates a new view model, and the parameters argument is unused.
        return ProfileViewModel(
                repository = scope.get(),
                preferences = scope.get()
        )
    }

}
