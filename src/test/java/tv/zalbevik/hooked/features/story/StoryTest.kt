/*
 * Robolectric tests that drive StoryActivity against the local backend server that StandInTest
 * keeps in `backend`. Each test opens a story by uid through intent extras and uses `await` until
 * the message list, a dialog or a started activity reaches the expected state. Progress is counted
 * as the message list's items less its footer, and is moved on by tapping the reader view, by
 * auto-read or by audio mode. Paywall cases catch the intent the story starts, build
 * PaywallActivity from it and hand its result back with receiveResult. The last test stops the
 * server to check that events are kept in the local database and sent once a new server listens on
 * the configured port and the splash screen runs.
 */
package tv.zalbevik.hooked.features.story

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.orm.query.Select
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.analytics.PublisherEvent
import tv.zalbevik.hooked.features.initialization.SplashActivity
import tv.zalbevik.hooked.features.paywall.PAYWALL_SUBSCRIBED
import tv.zalbevik.hooked.features.paywall.PAYWALL_TYPE_EXTRA
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.features.story.reader.MVIReaderView
import tv.zalbevik.hooked.helpers.ConfigHelper
import java.net.URI

class StoryTest : StandInTest() {

    /**
     * Builds the activity with the story's uid and the auto-read flag as extras; setup() takes it
     * through create, start and resume to a visible screen, so callers get a running activity
     * before any await.
     */
    private fun open(uid: String, autoRead: Boolean = false) = Robolectric.buildActivity(
        StoryActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), StoryActivity::class.java)
            .putExtra(STORY_UID_EXTRA, uid).putExtra(STORY_AUTOREAD, autoRead)
    ).setup().get()

    /**
     * The adapter's count less one for the footer row: with two messages shown it holds 3 items
     * and gives 2. Before the adapter is set it gives 0.
     */
    private fun shownCount(activity: StoryActivity) =
        activity.findViewById<RecyclerView>(R.id.listMessages).adapter?.itemCount?.minus(1) ?: 0

    @Test
    fun aStoryOpenedByUidShowsItsMessagesOneByOneThenTheNextStory() {
        // From the launcher, whose configuration offers no podcast after a first story.
        start()
        val activity = open("night-shift")
        val list = activity.findViewById<RecyclerView>(R.id.listMessages)
        await { list.adapter != null }
        val reader = activity.findViewById<MVIReaderView>(R.id.readerView)
        // The shown messages and a footer that ends up holding the story's end.
        for (shown in 1..5) {
            await { list.adapter!!.itemCount == shown + 1 }
            // Each tap asks for the next message; after five rounds the story has reached its end,
            // and the next-story arrow is awaited.
            reader.tapNext()
        }
        await { activity.findViewById<View>(R.id.arrowNextStory)?.isShown == true }
        assertEquals("Night Shift", activity.findViewById<TextView>(R.id.nextStoryName).text)
        activity.findViewById<View>(R.id.arrowNextStory).performClick()
        await { activity.isFinishing }
        // Robolectric's nextStartedActivity hands out each started intent once and removes it from
        // its queue; this one is the next episode that the arrow opened.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("night-shift-2", next.getStringExtra(STORY_UID_EXTRA))
        // That episode is for subscribers: it opens behind the paywall, and leaving that ends it.
        val restricted = Robolectric.buildActivity(StoryActivity::class.java, next).setup().get()
        var paywall: Intent? = null
        // Each read consumes the intent, so the first non-null one is captured inside the await
        // condition instead of being read again afterwards.
        await { shadowOf(restricted).nextStartedActivity?.also { paywall = it } != null }
        assertEquals(PaywallType.RESTRICTED_CONTENT, paywall!!.getSerializableExtra(PAYWALL_TYPE_EXTRA))
        val screen = Robolectric.buildActivity(PaywallActivity::class.java, paywall).setup().get()
        tap(screen.findViewById(R.id.notNowBtn))
        // Delivers to the story screen the result code the paywall set when Not now was tapped, as
        // if the paywall had returned.
        shadowOf(restricted).receiveResult(paywall, shadowOf(screen).resultCode, null)
        await { restricted.isFinishing }
        // The screen finishes without showing any message row, so the count less the footer is 0.
        assertEquals(0, shownCount(restricted))
        // Subscribing there (the paywall answers as billing does after a purchase) opens it at its first message.
        val subscribed = Robolectric.buildActivity(StoryActivity::class.java, next).setup().get()
        await { shadowOf(subscribed).nextStartedActivity?.also { paywall = it } != null }
        // The subscription is set before the result is delivered, so the story screen sees a
        // subscriber when it handles PAYWALL_SUBSCRIBED.
        ConfigHelper.subscription = "monthly"
        shadowOf(subscribed).receiveResult(paywall, PAYWALL_SUBSCRIBED, null)
        await { subscribed.findViewById<TextView>(R.id.msgText)?.takeIf { it.isShown }?.text?.toString() == "It's you again." }
        assertEquals(1, shownCount(subscribed))
        // ConfigHelper.subscription is set on the class, not on an activity, so it is cleared once
        // the subscribed case is done.
        ConfigHelper.subscription = null
        // The story's start and end reached the event service and the backend.
        await {
            // Awaited rather than asserted, because events reach the server over HTTP after the
            // screens act. The server records each event path as it was sent, and the Parse
            // notifications must carry the story id s1.
            listOf("/story/started", "/story/completed").all { path -> backend.events.any { it["path"].asString == path } } &&
                listOf("started", "completed").all { event ->
                    backend.events.any { it["path"].asString == "/parse/functions/story_$event" && it["storyId"].asString == "s1" }
                }
        }
    }

    @Test
    fun audioModeDownloadsTheClipAndTheMessagesFollowIt() {
        // Started from the launcher, which hands out the audio credit.
        start()
        val activity = open("night-shift")
        await { shownCount(activity) == 1 }
        tap(activity.findViewById(R.id.audioToggle))
        // The toggle's icon switching to its on drawable marks audio mode. The messages then
        // advance to 5 shown with no taps.
        await { shadowOf(activity.findViewById<ImageView>(R.id.audioToggleIcon).drawable).createdFromResId == R.drawable.audio_icon_on }
        await { shownCount(activity) == 5 }
    }

    @Test
    fun autoReadAdvancesByItself() {
        val activity = open("night-shift", autoRead = true)
        await { shownCount(activity) == 5 }
    }

    @Test
    fun aMatureStoryAsksFirst() {
        val activity = open("after-hours")
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(0, shownCount(activity))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The first message appears only after the positive answer.
        await { shownCount(activity) == 1 }
    }

    @Test
    fun theTimerPaywallStopsAChargeableMessageUnlessSubscribed() {
        // As the stand-in's configuration sets them at the start.
        ConfigHelper.freeAccess = false
        PaywallManager.timerMinDuration = 5
        PaywallManager.timerMaxDuration = 30
        // Runs the same story twice: first with no subscription, then with a monthly one.
        for (subscription in listOf(null, "monthly")) {
            ConfigHelper.subscription = subscription
            val activity = open("last-train")
            await { shownCount(activity) == 1 }
            activity.findViewById<MVIReaderView>(R.id.readerView).tapNext()
            if (subscription == null) {
                // With no subscription the tap starts another activity (the paywall), and the
                // count stays at the first message.
                await { shadowOf(activity).nextStartedActivity != null }
                assertEquals(1, shownCount(activity))
            } else {
                await { shownCount(activity) == 2 }
            }
        }
        ConfigHelper.subscription = null
    }

    @Test
    fun anUnknownStoryShowsTheErrorState() {
        val activity = open("no-such-story")
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.story_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun eventsSentWhileTheStandInIsDownAreKeptAndFollowOnceItIsBack() {
        val activity = open("night-shift")
        await { shownCount(activity) == 1 }
        // From here the server refuses connections, so the events sent while reading to the end
        // cannot be delivered.
        backend.stop()
        for (shown in 1..5) {
            await { shownCount(activity) == shown }
            activity.findViewById<MVIReaderView>(R.id.readerView).tapNext()
        }
        // The completed event shows up as a PublisherEvent row in the local database, read through
        // Sugar ORM's Select, while the server is down.
        await { Select.from(PublisherEvent::class.java).list().any { it.path == "/story/completed" } }

        // A new server on the port taken from BACKEND_URL, so the app's configured address reaches
        // it again. It replaces the backend field, and its event list starts empty, so a match
        // below can only come from a resend.
        backend = Backend.start(URI(BuildConfig.BACKEND_URL).port)
        // Launching the splash screen is the step the test relies on to send the kept events.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        await { backend.events.any { it["path"].asString == "/story/completed" } }
    }
}
