/*
 * Koin definition creating an EpisodesRepository whose only dependency, HookedService, is resolved
 * from the container when the definition runs.
 */
package tv.zalbevik.hooked.core

import org.koin.core.definition.Definition
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.episodes.EpisodesRepository

internal val EpisodesRepositoryDefinition: Definition<EpisodesRepository> = {
    EpisodesRepository(
            get<HookedService>()
    )
}
