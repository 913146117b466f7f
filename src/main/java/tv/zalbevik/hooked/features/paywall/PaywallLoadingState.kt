/*
 * State that PaywallActivity draws as the loading spinner.
 */
package tv.zalbevik.hooked.features.paywall

internal object PaywallLoadingState : PaywallState()
