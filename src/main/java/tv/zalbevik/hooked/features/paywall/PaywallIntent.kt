/*
 * Sealed base of the intents the paywall activity sends to its view model.
 */
package tv.zalbevik.hooked.features.paywall

import tv.zalbevik.hooked.core.Intent

sealed class PaywallIntent : Intent
