/*
 * Drives the older MainActivity reader under Robolectric, opened with a "storyId" extra of s1, and
 * checks the cover, message reveal, loves, the paywall, the next episode and billing results
 * against the backend that StandInTest provides. reset runs before each test and puts the
 * process-wide Parse user and ConfigHelper values into a known state: countReadStory of 1 makes
 * the cover show first. unsubscribe clears the subscription after each test. Each test builds the
 * reader through reader(), taps "next" through next(), and reads the shown messages from the list
 * adapter with texts().
 */
package tv.zalbevik.hooked.activities

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.models.Message
import tv.zalbevik.hooked.models.Story
import java.time.Duration

/** The old reader, started by the host as the old dashboard starts it. */
class OldReaderTest : StandInTest() {

    @Before
    fun reset() {
        // Parse keeps its current user for the whole process, so without this a user signed in by
        // the first test would still be signed in during the next.
        ParseUser.logOut()
        // The read-message count and the subscription live in ConfigHelper and outlast a single
        // test, so both are cleared before the counters are used again.
        ConfigHelper.resetCountReadMessages()
        ConfigHelper.subscription = null
        // A reader who has read a story before sees the cover first.
        ConfigHelper.countReadStory = 1
    }

    /** ConfigHelper's subscription is process-wide. */
    @After
    fun unsubscribe() {
        ConfigHelper.subscription = null
    }

    /**
     * setup() carries the activity through create, start and resume, so its views exist and its
     * loading has begun before any lookup.
     */
    private fun reader() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("storyId", "s1")).setup().get()

    /**
     * Reads the adapter rather than child views, so messages count even when the list has not laid
     * them out; each item must be a Message or the cast throws.
     */
    private fun ListView.texts() = (0 until adapter.count).map { (adapter.getItem(it) as Message).text }

    /** Taps "next" once it takes taps again. */
    private fun MainActivity.next() {
        val next = findViewById<Button>(R.id.nextMessageButton)
        // Waiting for isEnabled means each tap comes after the reader has finished with the
        // previous message, so exactly one new message follows each call.
        await { next.isEnabled }
        next.performClick()
    }

    @Test
    fun aStoryShowsItsCoverThenAMessageATapAndALoveIsCountedOnTheStandIn() {
        // A user is created through the API and its session token adopted, so the love below
        // belongs to a signed-in user whose metadata can be queried.
        ParseUser.become(call("/api/app/v4/user", """{"userName": "ada", "password": "ada"}""")["sessionToken"].asString)
        val reader = reader()
        // The cover shows because reset set countReadStory to 1.
        await { reader.findViewById<View>(R.id.storyCover).visibility == View.VISIBLE }
        assertEquals("Night Shift", reader.findViewById<TextView>(R.id.storyTitle).text.toString())

        // Tapping the cover image opens the story, which starts with one message.
        reader.findViewById<View>(R.id.storyImage).performClick()
        val messages = reader.findViewById<ListView>(R.id.listMessages)
        assertEquals(listOf("Night one"), messages.texts())
        reader.next()
        assertEquals(listOf("Night one", "Hello? Who is this?"), messages.texts())

        val love = reader.findViewById<Button>(R.id.buttonLove)
        love.performClick()
        // A single tap takes the love counter to "1" on the screen at once.
        assertEquals("1", love.text.toString())
        // The love reaches the server later, so retrieve_user_metadata for s1 is polled with the
        // user's session token until it reports isLoved.
        await { call("/parse/functions/retrieve_user_metadata", """{"storyId": "s1"}""", ParseUser.getCurrentUser().sessionToken)["result"].asJsonObject["isLoved"].asBoolean }
    }

    @Test
    fun pastHalfTheStoryAnUnsubscribedReaderMeetsThePaywallWhileASubscriberReadsOnToTheNextEpisode() {
        val reader = reader()
        await { reader.findViewById<View>(R.id.storyCover).visibility == View.VISIBLE }
        reader.findViewById<View>(R.id.storyImage).performClick()
        // The first message plus two taps gives the three items asserted next.
        repeat(2) { reader.next() }
        assertEquals(3, reader.findViewById<ListView>(R.id.listMessages).adapter.count)
        // A timer that the new reader started: the old paywall holds the reader while it runs.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("hooked", Context.MODE_PRIVATE)
        // The newer PaywallManager reads and writes the same "hooked" preferences, so a timer it
        // charges for "last-train" is seen by the old reader once ConfigHelper.refreshConfig
        // reloads them.
        PaywallManager.refreshConfig(preferences)
        PaywallManager(preferences).chargeTimerPaywall(true, "last-train", reader)
        ConfigHelper.refreshConfig()
        // With the timer running, this tap starts PayWallActivity instead of revealing a message.
        reader.next()
        val paywall = shadowOf(reader).nextStartedActivity
        assertEquals(PayWallActivity::class.java.name, paywall.component!!.className)
        // The paywall is built from the intent the reader started, since Robolectric only records
        // started activities.
        val held = Robolectric.buildActivity(PayWallActivity::class.java, paywall).setup().get()
        // Two seconds of main-looper time pass; the paywall must still be open, held by the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(held.isFinishing)

        ConfigHelper.subscription = "hooked.monthly"
        // A last check of now keeps the stored subscription, whereas the last test shows a last
        // check of 0 clears it when the reader starts.
        ConfigHelper.subscriptionLastCheck = System.currentTimeMillis()
        repeat(2) { reader.next() }
        // Three messages plus two more taps give five, so the subscriber got past the point where
        // the paywall stopped the unsubscribed reader.
        assertEquals(5, reader.findViewById<ListView>(R.id.listMessages).adapter.count)
        // At the end the next episode is fetched and offered.
        await { reader.findViewById<View>(R.id.nextStoryBlock).visibility == View.VISIBLE && Story.getNextStory() != null }
        reader.findViewById<View>(R.id.nextStoryPreview).performClick()
        await { reader.findViewById<View>(R.id.storyCover).visibility == View.VISIBLE }
        // "Episode 2 of 2" on the cover shows the reader now holds the following episode.
        assertEquals("Episode 2 of 2", reader.findViewById<TextView>(R.id.storyEpisode).text.toString())
    }

    @Test
    fun theEpisodesLinkListsTheSeries() {
        val reader = reader()
        await { reader.findViewById<View>(R.id.storyCover).visibility == View.VISIBLE }
        tap(reader.findViewById(R.id.storyEpisode))
        // EpisodesActivity is built from the intent the episode tap started.
        val episodes = Robolectric.buildActivity(EpisodesActivity::class.java, shadowOf(reader).nextStartedActivity).setup().get()
        val list = episodes.findViewById<ListView>(R.id.listStories)
        // The list gains children only once its stories arrive and are laid out, so the test waits
        // for exactly two before reading titles from the adapter.
        await { list.childCount == 2 }
        assertEquals(listOf("The First Call", "The Second Call"), (0 until 2).map { (list.adapter.getItem(it) as Story).title })
    }

    @Test
    fun theBillingStandInAnswersUnpaid() {
        ConfigHelper.subscription = "hooked.monthly"
        // A last check of 0 makes the daily ownership check due as soon as the reader is created.
        ConfigHelper.subscriptionLastCheck = 0
        val reader = reader()
        // The daily check finds the stored subscription no longer owned.
        assertNull(ConfigHelper.subscription)

        // showPayWallView starts the paywall, and receiveResult hands the reader that paywall's
        // result code and data as if it had returned.
        reader.showPayWallView(null)
        // Result 20 without data leads to the no-active-subscription string asserted next.
        shadowOf(reader).receiveResult(shadowOf(reader).nextStartedActivity, 20, null)
        assertEquals(reader.getString(R.string.subscription_noActive), shownMessage())
        reader.showPayWallView(null)
        // Result 21 with the monthly sku makes the reader try to buy it, and billing answers that
        // it is unavailable.
        shadowOf(reader).receiveResult(shadowOf(reader).nextStartedActivity, 21, Intent().putExtra("sku", "hooked.monthly"))
        assertEquals("Billing service unavailable on device.", shownMessage())
    }
}
