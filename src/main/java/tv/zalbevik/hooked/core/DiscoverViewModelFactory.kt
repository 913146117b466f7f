/*
 * Supplies DiscoverViewModel to Koin. The scope resolves the DiscoverRepository and the view model
 * is built around it, so resolution fails unless a repository definition is registered.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.features.discover.DiscoverRepository
import tv.zalbevik.hooked.features.discover.DiscoverViewModel

internal object DiscoverViewModelFactory : (Scope, DefinitionParameters) -> DiscoverViewModel {

  override fun invoke(scope: Scope, params: DefinitionParameters): DiscoverViewModel {
    val discoverRepository = scope.get<DiscoverRepository>()
    return DiscoverViewModel(discoverRepository)
  }
}
