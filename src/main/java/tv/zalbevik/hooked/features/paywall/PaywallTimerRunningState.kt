/*
 * Paywall state carrying the timer's current value as a Long.
 */
package tv.zalbevik.hooked.features.paywall

data class PaywallTimerRunningState(val time: Long) : PaywallState()
