/*
 * Koin definition building a ProfileRepository from the container's HookedService and
 * SharedPreferences, the same SharedPreferences type the other repository definitions resolve.
 */
package tv.zalbevik.hooked.core

import android.content.SharedPreferences
import org.koin.core.definition.Definition
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.account.ProfileRepository

internal val ProfileRepositoryDefinition: Definition<ProfileRepository> = {
    ProfileRepository(
            get<HookedService>(),
            get<SharedPreferences>()
    )
}
