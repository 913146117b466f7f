/*
 * Checks the paywall screen, PaywallManager's timer and audio-credit rules, and connecting an
 * account whose receipt is active. awaitValue advances the main looper 50 ms and sleeps 50 ms on
 * each round, and returns the first non-null value of done. reset clears the subscription and
 * reloads PaywallManager's config from a separate "reset" preferences file, so limits set by one
 * test don't carry into the next.
 */
package tv.zalbevik.hooked.features.paywall

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.account.EmailSignUpActivity
import tv.zalbevik.hooked.features.initialization.SplashActivity
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.helpers.ConfigHelper
import java.time.Duration
import java.util.Date

class PaywallTest : StandInTest() {

    /** Runs the main looper until [done] gives a value, and gives it; fails after 20 s. */
    private fun <T> awaitValue(done: () -> T?): T {
        // 400 rounds of 50 ms of looper time plus a 50 ms sleep give about 20 s. idleFor also runs
        // delayed main-thread tasks that fall due in that window.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            done()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
    /**
     * A NewStory parsed from JSON that has only an id and a uid.
     */
    private val story = Gson().fromJson("""{"id": "s4", "uid": "last-train"}""", NewStory::class.java)

    @After
    fun reset() {
        ConfigHelper.unSubscribe(context)
        PaywallManager.refreshConfig(context.getSharedPreferences("reset", Context.MODE_PRIVATE))
    }

    private fun latestMessage(): CharSequence {
        repeat(100) {
            // Up to 100 rounds of 100 ms of looper time, skipped once a dialog is showing. A
            // dialog must exist by the end, or reading its message fails.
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
        // One second of looper time lets the screen's setup run before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.accessTxt).performClick()
        // The restore attempt shows the subscription error text.
        assertEquals(activity.getString(R.string.subscription_errorText), latestMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dismissing the error leaves the paywall open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theTimerRefusesReadingUntilItEnds() {
        ConfigHelper.freeAccess = false
        // Loads the paywall limits into PaywallManager with free access off.
        PaywallManager.refreshConfig(preferences)
        val paywallManager = PaywallManager(preferences)
        // Starts the timer for this story; while the timer runs, reading is refused.
        paywallManager.chargeTimerPaywall(true, story.uid, context)
        assertFalse(paywallManager.canContinueReading(story, context))

        // Started longer ago than the longest timer.
        preferences.edit().putLong(LAST_TIMER, System.currentTimeMillis() - 46 * 60_000L).commit()
        // Charging again after the timer has expired lets reading continue.
        paywallManager.chargeTimerPaywall(false, story.uid, context)
        assertTrue(paywallManager.canContinueReading(story, context))
    }

    @Test
    fun theAudioCreditIsSpentOnce() {
        ConfigHelper.freeAccess = false
        PaywallManager.refreshConfig(preferences)
        val paywallManager = PaywallManager(preferences)
        assertTrue(paywallManager.canListenToAudioStories(context))
        // There is one credit, and one charge spends it.
        paywallManager.chargeAudioCredit()
        assertFalse(paywallManager.canListenToAudioStories(context))
        // Reloading the config does not give the credit back.
        PaywallManager.refreshConfig(preferences)
        assertFalse(paywallManager.canListenToAudioStories(context))
    }

    @Test
    fun connectingASubscribedAccountClosesThePaywallToHome() {
        // An account that subscribed on another device: its receipt runs for a month.
        val token = call("/api/app/v4/user", """{"userName": "ada", "password": "ada"}""")["sessionToken"].asString
        call("/api/app/v4/auth/register/email", """{"email": "ada@example.com", "password": "secret1"}""", token)
        // The receipt expires 30 days ahead: 30 × 24 × 3600 × 1000 ms from now.
        call("/parse/functions/upload_android_receipt", """{"expirationDate": "${Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)}", "isActive": true}""", token)

        // The launch paywall of a new install without free access.
        backend.seed.getAsJsonObject("configuration").getAsJsonArray("configuration")[0].asJsonObject.add("value", JsonPrimitive("false"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // The screen the splash started is built as the paywall.
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java, awaitValue { application.nextStartedActivity }).setup().get()
        awaitValue { paywall.findViewById<View>(R.id.connectAccount)?.takeIf { it.isShown } }.performClick()
        awaitValue { paywall.findViewById<View>(R.id.emailBtn)?.takeIf { it.isShown } }.performClick()
        // peek leaves the request in place; its intent starts the email sign-in screen.
        val started = awaitValue { shadowOf(paywall).peekNextStartedActivityForResult()?.intent }
        val signIn = Robolectric.buildActivity(EmailSignUpActivity::class.java, started).setup().get()
        signIn.findViewById<EditText>(R.id.emailInput).setText("ada@example.com")
        signIn.findViewById<View>(R.id.nextBtn).performClick()
        awaitValue { signIn.findViewById<EditText>(R.id.passwordInput)?.takeIf { it.isShown } }.setText("secret1")
        signIn.findViewById<View>(R.id.nextBtn).performClick()
        await { signIn.isFinishing }
        // The result is handed back by hand. Even with RESULT_CANCELED, the paywall must go on to
        // Home because the account is now subscribed.
        shadowOf(paywall).receiveResult(started, Activity.RESULT_CANCELED, null)

        // Started intents for other screens are consumed and skipped until Home's appears.
        awaitValue { shadowOf(paywall).nextStartedActivity?.takeIf { it.component!!.className == HomeActivity::class.java.name } }
        assertTrue(paywall.isFinishing)
    }
}
