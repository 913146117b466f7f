/*
 * Sealed root of the paywall states, so a when over them can cover every subclass.
 */
package tv.zalbevik.hooked.features.paywall

import tv.zalbevik.hooked.core.State

sealed class PaywallState : State
