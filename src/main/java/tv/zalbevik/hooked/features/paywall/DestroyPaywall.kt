/*
 * Intent that PaywallActivity emits from onDestroy, before super.onDestroy.
 */
package tv.zalbevik.hooked.features.paywall

internal object DestroyPaywall : PaywallIntent()
