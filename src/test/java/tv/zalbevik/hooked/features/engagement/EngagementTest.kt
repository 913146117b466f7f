package tv.zalbevik.hooked.features.engagement

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.willy.ratingbar.ScaleRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.story.FEEDBACK_REQUEST
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA

class EngagementTest : StandInTest() {

    @Test
    fun thumbsUpOrDownEndsTheFeedbackScreenWithItsResult() {
        for (thumb in listOf(R.id.thumbsUp, R.id.thumbsDown)) {
            val feedback = Robolectric.buildActivity(FeedbackInterstitialActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), FeedbackInterstitialActivity::class.java)
                    .putExtra(STORY_UID_EXTRA, "night-shift")).setup().get()
            feedback.findViewById<View>(thumb).performClick()
            assertEquals(true, feedback.isFinishing)
            assertEquals(FEEDBACK_REQUEST, shadowOf(feedback).resultCode)
        }
    }

    @Test
    fun aRatingOfFourOrMoreAsksForAReviewAndALowerOneThanks() {
        for ((share, fragment) in listOf(0.95f to LeaveReviewFragment::class, 0.3f to ThanksFragment::class)) {
            val rating = Robolectric.buildActivity(RatingActivity::class.java).setup().get()
            val bar = rating.findViewById<ScaleRatingBar>(R.id.ratingBar)
            val x = bar.width * share
            val time = SystemClock.uptimeMillis()
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 10f, 0))
            await { rating.supportFragmentManager.findFragmentById(R.id.container) != null }
            assertNotNull(rating.supportFragmentManager.findFragmentByTag(fragment.java.simpleName))
        }
    }
}
