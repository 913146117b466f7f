package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.helpers.ConfigHelper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
    private val story = Gson().fromJson("""{"id": "s4", "uid": "last-train"}""", NewStory::class.java)

    @After
    fun reset() {
        stopKoin()
        ConfigHelper.unSubscribe(context)
        // Process-wide state that the next test's new start would not reset.
        ConfigHelper.isLaunchPaywallShowed = false
        PaywallManager.refreshConfig(context.getSharedPreferences("reset", Context.MODE_PRIVATE))
    }

    private fun latestMessage(): CharSequence {
        repeat(100) {
            if (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
    }

    @Test
    fun withoutTheStoreRestoringShowsTheErrorAndThePaywallStays() {
        // The Play store cannot be reached here.
        val activity = Robolectric.buildActivity(
            PaywallActivity::class.java, PaywallActivity.newIntent(context, PaywallType.TIMER, "last-train", false)
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.accessTxt).performClick()
        assertEquals(activity.getString(R.string.subscription_errorText), latestMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theTimerRefusesReadingUntilItEnds() {
        ConfigHelper.freeAccess = false
        PaywallManager.refreshConfig(preferences)
        val paywallManager = PaywallManager(preferences)
        paywallManager.chargeTimerPaywall(true, story.uid, context)
        assertFalse(paywallManager.canContinueReading(story, context))

        // Started longer ago than the longest timer.
        preferences.edit().putLong(LAST_TIMER, System.currentTimeMillis() - 46 * 60_000L).commit()
        paywallManager.chargeTimerPaywall(false, story.uid, context)
        assertTrue(paywallManager.canContinueReading(story, context))
    }

    @Test
    fun theAudioCreditIsSpentOnce() {
        ConfigHelper.freeAccess = false
        PaywallManager.refreshConfig(preferences)
        val paywallManager = PaywallManager(preferences)
        assertTrue(paywallManager.canListenToAudioStories(context))
        paywallManager.chargeAudioCredit()
        assertFalse(paywallManager.canListenToAudioStories(context))
        PaywallManager.refreshConfig(preferences)
        assertFalse(paywallManager.canListenToAudioStories(context))
    }
}
