/*
 * Supplies Koin's OkHttpClient by delegating to provideDefaultOkhttpClient, passing the resolved
 * Context and SharedPreferences as named arguments.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import okhttp3.OkHttpClient
import org.koin.core.definition.Definition

internal val OkHttpClientDefinition: Definition<OkHttpClient> = {
    provideDefaultOkhttpClient(
            context = get<Context>(),
            sharedPreferences = get<SharedPreferences>()
    )
}
