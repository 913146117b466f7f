/*
 * Supplies PaywallViewModel to Koin. It resolves the paywall manager, billing manager, Context,
 * HookedService and shared preferences from the scope, then passes them to the constructor in that
 * order.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.paywall.BillingManager
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.features.paywall.PaywallViewModel

internal object PaywallViewModelFactory : (Scope, DefinitionParameters) -> PaywallViewModel {

  override fun invoke(scope: Scope, params: DefinitionParameters): PaywallViewModel {
    val paywallManager = scope.get<PaywallManager>()
    val billingManager = scope.get<BillingManager>()
    val context = scope.get<Context>()
    val backendService = scope.get<HookedService>()
    val preferences = scope.get<SharedPreferences>()
    // The arguments are positional, so any change to the constructor's parameter order needs this
    // list changed too.
    return PaywallViewModel(
      paywallManager,
      billingManager,
      context,
      backendService,
      preferences
    )
  }
}
