/*
 * State that makes PaywallActivity add SignInFragment over its container.
 */
package tv.zalbevik.hooked.features.paywall

internal object OpenSignIn: PaywallState()
