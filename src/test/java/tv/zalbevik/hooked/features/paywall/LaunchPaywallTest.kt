/*
 * Checks PaywallManager.isLaunchPaywallShowing against ConfigHelper's subscription and free-access
 * state and the LAUNCH_PAYWALL_SHOWN preference. The paywall shows only for an unsubscribed user
 * without free access who has not seen it yet. reset stops Koin and clears the subscription and
 * free access after the test, since ConfigHelper's state outlives the test.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.stopKoin
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.zalbevik.hooked.helpers.ConfigHelper

@RunWith(RobolectricTestRunner::class)
class LaunchPaywallTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)

    @After
    fun reset() {
        stopKoin()
        ConfigHelper.unSubscribe(context)
        ConfigHelper.freeAccess = false
    }

    @Test
    fun launchPaywallShowsOnceForAnUnsubscribedUserWithoutFreeAccess() {
        val paywallManager = PaywallManager(preferences)
        // Unsubscribed and without free access, so the paywall shows.
        assertTrue(paywallManager.isLaunchPaywallShowing())

        ConfigHelper.freeAccess = true
        assertFalse(paywallManager.isLaunchPaywallShowing())
        ConfigHelper.freeAccess = false

        ConfigHelper.setSubscription("luke_weekly_7dft", context)
        assertFalse(paywallManager.isLaunchPaywallShowing())
        ConfigHelper.unSubscribe(context)
        // Ending the subscription brings the paywall back.
        assertTrue(paywallManager.isLaunchPaywallShowing())

        // commit writes synchronously, so the next check already sees the paywall marked as shown.
        preferences.edit().putBoolean(LAUNCH_PAYWALL_SHOWN, true).commit()
        assertFalse(paywallManager.isLaunchPaywallShowing())
    }
}
