/*
 * Koin definition that builds EpisodesViewModel around a repository resolved from the scope by the
 * constructor's parameter type.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.features.episodes.EpisodesViewModel

object EpisodesViewModelDefinition: Function2<Scope, DefinitionParameters, EpisodesViewModel> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): EpisodesViewModel {
        // Any definition parameters passed by the caller are ignored here.
        return EpisodesViewModel(
                repository = scope.get()
        )
    }

}
