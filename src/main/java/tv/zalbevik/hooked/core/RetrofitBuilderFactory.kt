/*
 * Supplies the Retrofit.Builder to Koin by resolving the OkHttpClient from the scope and passing
 * it to provideRetrofit. HookedServiceFactory later asks the scope for this builder.
 */
package tv.zalbevik.hooked.core

import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit

internal object RetrofitBuilderFactory : (Scope, DefinitionParameters) -> Retrofit.Builder {

  override fun invoke(scope: Scope, params: DefinitionParameters): Retrofit.Builder {
    val client = scope.get<OkHttpClient>()
    return provideRetrofit(client)
  }
}
