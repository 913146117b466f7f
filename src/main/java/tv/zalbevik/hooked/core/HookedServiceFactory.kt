/*
 * Supplies HookedService to Koin. It takes the Retrofit.Builder registered in the scope, hands it
 * to provideHookedService and returns whatever that call builds.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit
import tv.zalbevik.hooked.core.network.HookedService

internal object HookedServiceFactory : (Scope, DefinitionParameters) -> HookedService {

  override fun invoke(scope: Scope, params: DefinitionParameters): HookedService {
    val retrofit = scope.get<Retrofit.Builder>()
    return provideHookedService(retrofit)
  }
}
