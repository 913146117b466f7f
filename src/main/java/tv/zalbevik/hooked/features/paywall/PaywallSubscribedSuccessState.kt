/*
 * State carrying the completed Billing Library purchase with its product and paywall type.
 */
package tv.zalbevik.hooked.features.paywall

import com.android.billingclient.api.Purchase

data class PaywallSubscribedSuccessState(val purchase: Purchase, val subscription: Product, val type: PaywallType) : PaywallState()
