/*
 * Creates a FeedRepository for Koin from resolved HookedService, SharedPreferences and Context;
 * the arguments are positional, so their order follows the constructor.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.definition.Definition
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.feed.FeedRepository

internal val FeedRepositoryDefinition: Definition<FeedRepository> = {
    FeedRepository(
            get<HookedService>(),
            get<SharedPreferences>(),
            get<Context>()
    )
}
