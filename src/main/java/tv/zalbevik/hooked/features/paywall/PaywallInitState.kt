/*
 * Paywall state carrying a message id, the offered subscriptions and a paywall type.
 */
package tv.zalbevik.hooked.features.paywall

data class PaywallInitState(
    val messageId: Int,
    val subscriptions : List<Subscription>,
    val type: PaywallType
) : PaywallState()
