/*
 * Builds a BillingManager for Koin from the container's Context, Analytics and SharedPreferences,
 * passed positionally in constructor order.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.definition.Definition
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.features.paywall.BillingManager

internal val BillingManagerDefinition: Definition<BillingManager> = {
    BillingManager(
            get<Context>(),
            get<Analytics>(),
            get<SharedPreferences>()
    )
}
