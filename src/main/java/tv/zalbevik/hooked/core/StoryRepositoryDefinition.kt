/*
 * Koin definition that constructs a StoryRepository from HookedService, SharedPreferences and
 * Context, all resolved from the container each time the definition runs.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.definition.Definition
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.story.StoryRepository

internal val StoryRepositoryDefinition: Definition<StoryRepository> = {
    StoryRepository(
            get<HookedService>(),
            get<SharedPreferences>(),
            get<Context>()
    )
}
