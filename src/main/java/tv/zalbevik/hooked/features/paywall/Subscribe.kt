/*
 * Paywall intent naming the product to subscribe to and the paywall type.
 */
package tv.zalbevik.hooked.features.paywall

data class Subscribe(
  val subscription: Product,
  val type: PaywallType
) : PaywallIntent()
