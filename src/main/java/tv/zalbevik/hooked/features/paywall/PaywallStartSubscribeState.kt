/*
 * State carrying the product and paywall type when a subscription purchase starts.
 */
package tv.zalbevik.hooked.features.paywall

 data class PaywallStartSubscribeState(val subscription: Product, val type: PaywallType) : PaywallState()
