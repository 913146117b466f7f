/*
 * Declares a PaywallIntent variant that carries one Product; as a data class, equality follows
 * that Product.
 */
package tv.zalbevik.hooked.features.paywall

data class BuyGems(val product: Product): PaywallIntent()
