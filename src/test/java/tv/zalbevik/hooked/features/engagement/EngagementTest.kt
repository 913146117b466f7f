/*
 * Drives story screens to their end card and checks what that end offers: the rating screen once,
 * the new-release promo once, and how the feedback and rating screens finish. readToTheEnd builds
 * a StoryActivity for a uid and taps the reader forward until the next-story arrow shows. next
 * clicks that arrow and returns the class name of the screen it started. Tests that change the
 * backend seed do so before start(), and ConfigHelper counters are set before the story is read.
 */
package tv.zalbevik.hooked.features.engagement

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.willy.ratingbar.ScaleRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.story.FEEDBACK_REQUEST
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.features.story.reader.MVIReaderView
import tv.zalbevik.hooked.helpers.ConfigHelper

class EngagementTest : StandInTest() {

    /** The story read through to its end card, a tap for each message. */
    private fun readToTheEnd(uid: String): StoryActivity = Robolectric.buildActivity(StoryActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), StoryActivity::class.java).putExtra(STORY_UID_EXTRA, uid)
    ).setup().get().also {
        val list = it.findViewById<RecyclerView>(R.id.listMessages)
        var tapped = 0
        await {
            // A tap happens only when the list has grown past the count already tapped, so each
            // newly shown message gets exactly one tap and a poll with nothing new taps nothing.
            // For example, with tapped = 3 and 4 items shown, tapped becomes 4 and one tap
            // follows.
            list.adapter?.itemCount?.takeIf { shown -> shown > tapped }?.let { shown ->
                tapped = shown
                it.findViewById<MVIReaderView>(R.id.readerView).tapNext()
            }
            // The wait ends once the next-story arrow is on screen; before the end card exists the
            // lookup can give null, hence the comparison with true.
            it.findViewById<View>(R.id.arrowNextStory)?.isShown == true
        }
    }


    /** The screen that "next story" opens at the end of the story. */
    private fun StoryActivity.next(): String {
        findViewById<View>(R.id.arrowNextStory).performClick()
        var next: Intent? = null
        // The start can follow asynchronous work, so it is polled. nextStartedActivity removes the
        // intent it returns, so that intent is kept in next.
        await { shadowOf(this).nextStartedActivity?.also { next = it } != null }
        return next!!.component!!.className
    }

    @Test
    fun afterARatingTheNextStoryEndDoesNotAskAgain() {
        start()
        // Two stories read: the end of this one is the third.
        ConfigHelper.countReadStory = 2
        // The reading count of 2 makes this the third story read, and its end opens the rating
        // screen.
        assertEquals(RatingActivity::class.java.name, readToTheEnd("night-shift").next())
        // Setting up the rating screen once is what this test treats as a rating. After it, the
        // next story's end must lead elsewhere.
        Robolectric.buildActivity(RatingActivity::class.java).setup()
        assertNotEquals(RatingActivity::class.java.name, readToTheEnd("last-train").next())
    }

    @Test
    fun theNewReleasePromoOpensOnceWhileTheConfigurationAsksAndWatchNowOpensItsStory() {
        // Turns on the promo flag in the seeded configuration before start(). single() fails the
        // test if the key is missing or appears twice.
        backend.seed.getAsJsonObject("configuration").getAsJsonArray("configuration")
            .map { it.asJsonObject }.single { it["key"].asString == "shouldShowTTV2ReleaseAlert" }.addProperty("value", "true")
        start()
        val first = readToTheEnd("night-shift")
        // The promo is started by the end of the first story itself, with no click on the arrow.
        val promo = shadowOf(first).nextStartedActivity
        assertEquals(NewRelease::class.java.name, promo.component!!.className)
        val screen = Robolectric.buildActivity(NewRelease::class.java, promo).setup().get()
        tap(screen.findViewById(R.id.watchBtn))
        // The intent that Watch now started is fed into a new StoryActivity, which must reach its
        // video player.
        val story = Robolectric.buildActivity(StoryActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        await { story.findViewById<View>(R.id.videoPlayer).isShown }

        // The end of a second story starts nothing, so the promo has opened only once.
        assertNull(shadowOf(readToTheEnd("last-train")).nextStartedActivity)
    }

    @Test
    fun thumbsUpOrDownEndsTheFeedbackScreenWithItsResult() {
        // Each thumb gets a fresh screen, because a click finishes the one it is on.
        for (thumb in listOf(R.id.thumbsUp, R.id.thumbsDown)) {
            val feedback = Robolectric.buildActivity(FeedbackInterstitialActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), FeedbackInterstitialActivity::class.java)
                    .putExtra(STORY_UID_EXTRA, "night-shift")).setup().get()
            feedback.findViewById<View>(thumb).performClick()
            assertEquals(true, feedback.isFinishing)
            // Both thumbs end with the same result code, FEEDBACK_REQUEST.
            assertEquals(FEEDBACK_REQUEST, shadowOf(feedback).resultCode)
        }
    }

    @Test
    fun aRatingOfFourOrMoreAsksForAReviewAndALowerOneThanks() {
        // share is the fraction of the bar's width where the touch lands. 0.95 is near the top
        // rating and must lead to LeaveReviewFragment. 0.3 is a low rating and must lead to
        // ThanksFragment.
        for ((share, fragment) in listOf(0.95f to LeaveReviewFragment::class, 0.3f to ThanksFragment::class)) {
            val rating = Robolectric.buildActivity(RatingActivity::class.java).setup().get()
            val bar = rating.findViewById<ScaleRatingBar>(R.id.ratingBar)
            val x = bar.width * share
            val time = SystemClock.uptimeMillis()
            // A down event and then an up event at the same x, 50 ms apart, form the tap that sets
            // the rating.
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 10f, 0))
            // The fragment is added asynchronously, so the test waits for the container before
            // looking it up by its class's simple name as the tag.
            await { rating.supportFragmentManager.findFragmentById(R.id.container) != null }
            assertNotNull(rating.supportFragmentManager.findFragmentByTag(fragment.java.simpleName))
        }
    }
}
