/*
 * Runs SplashActivity against the backend after each test adjusts its seed, and checks where the
 * start leads: Home, the launch paywall, an insight story, a retry dialog, a redeemed invitation,
 * or a story link. nextStartedActivity polls the application's shadow for the next started screen
 * and keeps its intent in lastStarted for tests that read its extras. setFreeAccess and
 * setInsightTests write into backend.seed, and the tests call them before the splash is built.
 */
package tv.zalbevik.hooked.features.initialization

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import backend.Backend
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.story.StoryActivity
import java.net.URI

class StartTest : StandInTest() {

    /**
     * The intent of the latest start seen by nextStartedActivity. It is kept because reading the
     * next started activity removes it.
     */
    private var lastStarted: Intent? = null

    /** Runs the main looper until the splash starts another screen; null after 20 s. */
    private fun nextStartedActivity(): String? {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // 400 rounds, each idling the main looper and sleeping 50 ms, give about 20 s. The sleep
        // lets work off the main thread progress between idles.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            application.nextStartedActivity?.let {
                lastStarted = it
                // Returns from nextStartedActivity itself, not only from the repeat lambda.
                return it.component?.className
            }
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Writes the string "true" or "false" into the first configuration entry. This relies on that
     * entry being the free-access setting.
     */
    private fun setFreeAccess(freeAccess: Boolean) = backend.seed.getAsJsonObject("configuration")
        .getAsJsonArray("configuration")[0].asJsonObject.add("value", JsonPrimitive(freeAccess.toString()))

    /**
     * Replaces the insight list. null leaves the list empty; a percentage adds one entry for
     * insight-night-shift with that percentTest.
     */
    private fun setInsightTests(percent: Double?) = backend.seed.getAsJsonObject("splitTests")
        .getAsJsonObject("splitTests").add("insight", JsonArray().apply {
            percent?.let { add(JsonObject().apply { addProperty("uid", "insight-night-shift"); addProperty("percentTest", it) }) }
        })

    @Test
    fun coldStartStoresUserAndInstallationThenOpensHome() {
        // No insight story and free access: nothing comes between the start and Home.
        setInsightTests(null)
        setFreeAccess(true)
        // The counts are taken before the start, so the test checks that exactly one user and one
        // installation are added.
        val users = backend.users.size
        val installations = backend.installations.size

        Robolectric.buildActivity(SplashActivity::class.java).setup()

        assertEquals(HomeActivity::class.java.name, nextStartedActivity())
        assertEquals(users + 1, backend.users.size)
        assertEquals(installations + 1, backend.installations.size)
    }

    @Test
    fun firstLaunchWithoutSubscriptionShowsTheLaunchPaywallWhichTellsARefusedInvitationAndGoesOnToHome() {
        setInsightTests(null)
        setFreeAccess(false)
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            .putExtra("branch_data", """{"resource_type": "superhoot", "resource_id": "no-such-invitation"}""")

        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

        assertEquals(PaywallActivity::class.java.name, nextStartedActivity())
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java, lastStarted).setup().get()
        // The refusal is shown as a DialogFragment tagged "dialog", and its message must contain
        // "400".
        val refusal = paywall.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        assertTrue(refusal.requireView().findViewById<TextView>(R.id.messageTxt).text.contains("400"))
        refusal.dismiss()
        // Not now finishes the paywall.
        tap(paywall.findViewById(R.id.notNowBtn))
        assertTrue(paywall.isFinishing)
        // Robolectric does not deliver results between activities, so the paywall's result code is
        // handed to the splash by hand. The splash must then go on to Home.
        shadowOf(splash).receiveResult(lastStarted, shadowOf(paywall).resultCode, null)
        assertEquals(HomeActivity::class.java.name, nextStartedActivity())
    }

    @Test
    fun insightSplitTestOpensItsStoryOnFirstLaunch() {
        // With a percentTest of 1.0, the first launch goes to the insight story.
        setInsightTests(1.0)
        setFreeAccess(false)

        Robolectric.buildActivity(SplashActivity::class.java).setup()

        assertEquals(StoryActivity::class.java.name, nextStartedActivity())
    }

    @Test
    fun unreachableBackendOffersTryAgainWhichStartsOnceItIsBack() {
        setInsightTests(null)
        setFreeAccess(true)
        // Stops the backend so the splash cannot reach it.
        backend.stop()

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var dialog: AlertDialog? = null
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            if (dialog != null) return@repeat
            Thread.sleep(50)
        }
        // The dialog's title is the generic error string.
        assertEquals(
            RuntimeEnvironment.getApplication().getString(R.string.generic_error),
            dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        )

        // The new backend runs on the port from BuildConfig.BACKEND_URL. It has its own seed, so
        // both settings are applied again before the retry.
        backend = Backend.start(URI(BuildConfig.BACKEND_URL).port)
        setInsightTests(null)
        setFreeAccess(true)
        // The positive button retries the start.
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(HomeActivity::class.java.name, nextStartedActivity())
    }

    @Test
    fun superhootInvitationIsRedeemedForTheUser() {
        setInsightTests(null)
        setFreeAccess(true)
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            .putExtra("branch_data", """{"resource_type": "superhoot", "resource_id": "invite-42"}""")

        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()

        assertEquals(HomeActivity::class.java.name, nextStartedActivity())
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("hooked", Context.MODE_PRIVATE)
        // Redeeming sets showSuperhootGranted in the "hooked" preferences file.
        assertTrue(preferences.getBoolean("showSuperhootGranted", false))
        // Redeeming also sets permanentSuperhoot on at least one stored user.
        assertTrue(backend.users.values.any { it.get("permanentSuperhoot").asBoolean })
    }

    @Test
    fun storyLinkOpensTheStoryAtItsMessage() {
        setInsightTests(null)
        setFreeAccess(true)
        // The link's path names the story, and its query gives message_number=3 and time=20.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.site.example/story/night-shift?message_number=3&time=20"))

        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()

        assertEquals(StoryActivity::class.java.name, nextStartedActivity())
        val started = lastStarted
        assertEquals("night-shift", started!!.getStringExtra("storyUID"))
        // The query values arrive as int extras; 0 is the default used when an extra is absent.
        assertEquals(3, started.getIntExtra("messageNumber", 0))
        assertEquals(20, started.getIntExtra("time", 0))
    }
}
