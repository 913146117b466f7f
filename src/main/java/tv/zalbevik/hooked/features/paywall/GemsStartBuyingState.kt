/*
 * State carrying one product; PaywallActivity's render does nothing with it.
 */
package tv.zalbevik.hooked.features.paywall

internal data class GemsStartBuyingState(val subscription: Product) : PaywallState()
