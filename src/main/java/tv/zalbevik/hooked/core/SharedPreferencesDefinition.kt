/*
 * Provides Koin's SharedPreferences by opening the "hooked" file in MODE_PRIVATE through
 * androidContext(), which needs an Android context registered with Koin at startup.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

internal val SharedPreferencesDefinition: Definition<SharedPreferences> = {
    androidContext().getSharedPreferences("hooked", Context.MODE_PRIVATE)
}
