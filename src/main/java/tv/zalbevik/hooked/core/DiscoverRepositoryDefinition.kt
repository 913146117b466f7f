/*
 * Koin definition that creates a DiscoverRepository from the container's HookedService and
 * SharedPreferences; each get call fails if its type isn't registered.
 */
package tv.zalbevik.hooked.core

import android.content.SharedPreferences
import org.koin.core.definition.Definition
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.discover.DiscoverRepository

internal val DiscoverRepositoryDefinition: Definition<DiscoverRepository> = {
    DiscoverRepository(
            get<HookedService>(),
            get<SharedPreferences>()
    )
}
