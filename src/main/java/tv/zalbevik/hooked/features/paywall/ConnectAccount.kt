/*
 * Intent emitted when the user taps the paywall's connect-account text.
 */
package tv.zalbevik.hooked.features.paywall

internal object ConnectAccount : PaywallIntent()
