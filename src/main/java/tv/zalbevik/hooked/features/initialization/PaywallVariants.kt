/*
 * Paywall variants, each carrying a lowercase name string.
 */
package tv.zalbevik.hooked.features.initialization

enum class PaywallVariants(val variantName: String) {

    CONTROL("control"),
    TILE("tile"),
    TTV("ttv")
}
