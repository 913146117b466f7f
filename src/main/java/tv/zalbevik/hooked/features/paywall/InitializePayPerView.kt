/*
 * Declares a singleton PaywallIntent with no payload, so every reference shares one instance.
 */
package tv.zalbevik.hooked.features.paywall

object InitializePayPerView : PaywallIntent()
