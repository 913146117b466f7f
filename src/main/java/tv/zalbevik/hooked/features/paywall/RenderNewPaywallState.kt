/*
 * Paywall state carrying the chosen product, its optional store details and the paywall type, with
 * the kind defaulting to MONTHLY_ONLY.
 */
package tv.zalbevik.hooked.features.paywall

import com.android.billingclient.api.SkuDetails

data class RenderNewPaywallState(
  val skuDetails: SkuDetails?,
  val subscription: Product,
  val type: PaywallType,
  val subType: ProductType = ProductType.MONTHLY_ONLY
) : PaywallState()
