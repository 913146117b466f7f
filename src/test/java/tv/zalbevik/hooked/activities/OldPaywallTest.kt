package tv.zalbevik.hooked.activities

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.paywall.LAST_TIMER
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.FirebaseHelper
import tv.zalbevik.hooked.helpers.UiHelper
import tv.zalbevik.hooked.models.Subscription

/** The old version's paywall and timer, started by the host as the old reader starts them. */
class OldPaywallTest : StandInTest() {

    /** A 30-minute timer that the reader started [minutesAgo] minutes ago, loaded as the old screens load the stored values. */
    private fun timer(minutesAgo: Long) {
        val context = RuntimeEnvironment.getApplication()
        val preferences = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
        PaywallManager.timerMinDuration = 30
        PaywallManager.timerMaxDuration = 30
        PaywallManager(preferences).apply { resetTimerPaywall() }.chargeTimerPaywall(true, "last-train", context)
        preferences.edit().putLong(LAST_TIMER, System.currentTimeMillis() - minutesAgo * 60 * 1000).commit()
        UiHelper.init(Robolectric.buildActivity(Activity::class.java).setup().get())
        ConfigHelper.refreshConfig()
    }

    @After
    fun reset() {
        ConfigHelper.timerCurrentDuration = 0
        ConfigHelper.lastTimerViewShowed = 0
        UiHelper.init(null)
    }

    @Test
    fun thePaywallCountsDownWhatIsLeftReturnsTheChosenProductAndClosesWhenTimeIsUp() {
        timer(minutesAgo = 5)
        // As the old reader sets them up before it opens the paywall: the screen in front and Firebase.
        FirebaseHelper.mFirebaseAnalytics = FirebaseAnalytics.getInstance(UiHelper.activity)
        val paywall = Robolectric.buildActivity(PayWallActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val left = paywall.findViewById<TextView>(R.id.textViewTimer).text.toString()
        // About 25 minutes are left, less the seconds the screen took to open.
        assertTrue(left, Regex(paywall.getString(R.string.paywall_timer_wait_format, "(25:00|24:[0-5]\\d)")).matches(left))
        val products = paywall.findViewById<ListView>(R.id.listViewSubscription)
        // The products are laid out as rows, and one is chosen with a tap.
        await { products.childCount > 0 }
        val first = (0 until products.adapter.count).first { !(products.adapter.getItem(it) as Subscription).isFooter }
        tap(products.getChildAt(first))
        assertEquals(21, shadowOf(paywall).resultCode)
        assertEquals((products.adapter.getItem(first) as Subscription).productId, shadowOf(paywall).resultIntent.getStringExtra("sku"))

        timer(minutesAgo = 31)
        ConfigHelper.countReadMessages = 5
        val over = Robolectric.buildActivity(PayWallActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(over.isFinishing)
        assertEquals(0, ConfigHelper.countReadMessages)
    }

    @Test
    fun theTimerCountsDownAndSpeedingUpReturns201() {
        timer(minutesAgo = 28)
        val screen = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val left = screen.findViewById<TextView>(R.id.textViewTimer).text.toString()
        assertTrue(left, Regex("02:00|01:[0-5]\\d").matches(left))
        screen.findViewById<View>(R.id.speedUpBtn).performClick()
        assertEquals(201, shadowOf(screen).resultCode)
    }
}
