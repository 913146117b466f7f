/*
 * Intent sent from onCreate with the paywall type and the multiple-paywall flag read from the
 * launching Intent.
 */
package tv.zalbevik.hooked.features.paywall

internal data class InitializePaywall(
    val type: PaywallType,
    val hasMultiplePaywalls: Boolean
) : PaywallIntent()
