/*
 * State carrying a gem count and four products; PaywallActivity's render does nothing with it.
 */
package tv.zalbevik.hooked.features.paywall

internal data class PayPerViewInitState(
    val gemAmount: Int,
    val productOne: Product,
    val productTwo: Product,
    val productThree: Product,
    val productFour: Product
) : PaywallState()
