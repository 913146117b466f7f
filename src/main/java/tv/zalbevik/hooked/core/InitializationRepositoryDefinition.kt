/*
 * Koin definition for InitializationRepository, which takes four container-resolved dependencies:
 * HookedService, Analytics, SharedPreferences and Context. Each get call resolves when the
 * definition is invoked, not when the module is loaded.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.definition.Definition
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.initialization.InitializationRepository

internal val InitializationRepositoryDefinition: Definition<InitializationRepository> = {
    InitializationRepository(
            get<HookedService>(),
            get<Analytics>(),
            get<SharedPreferences>(),
            get<Context>()
    )
}
