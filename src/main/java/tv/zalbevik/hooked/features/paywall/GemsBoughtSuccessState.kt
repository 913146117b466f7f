/*
 * State carrying a gem count, a Play purchase and its product; PaywallActivity draws nothing for
 * it.
 */
package tv.zalbevik.hooked.features.paywall

import com.android.billingclient.api.Purchase

internal data class GemsBoughtSuccessState(
    val gemAmount: Int,
    val purchase: Purchase,
    val product: Product
) : PaywallState()
