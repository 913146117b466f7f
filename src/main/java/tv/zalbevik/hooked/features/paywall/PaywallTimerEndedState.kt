/*
 * Singleton paywall state marking that the timer has finished; it carries no data.
 */
package tv.zalbevik.hooked.features.paywall

object PaywallTimerEndedState : PaywallState()
