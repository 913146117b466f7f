/*
 * Shows a star-rating screen and, when a finger lifts from the rating bar, swaps in one of two
 * follow-up fragments depending on the score. onCreate sets the layout, calls
 * ConfigHelper.disableRateMe, attaches the touch listener and reports the screen to analytics. The
 * listener reads the bar's current rating and hands the chosen fragment to loadFragment, which
 * puts it into the container with an animated transaction.
 */
package tv.zalbevik.hooked.features.engagement

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.willy.ratingbar.ScaleRatingBar
import org.koin.android.ext.android.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.helpers.ConfigHelper

class RatingActivity : AppCompatActivity() {

    private val analytics: Analytics by inject()

    companion object {
        const val RATE_US_SHOWN = "rateUsShown"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rate_me)

        ConfigHelper.disableRateMe(this)
        // Returning false lets the bar's own touch handling run as well, so the stars still
        // respond to the user.
        findViewById<ScaleRatingBar>(R.id.ratingBar).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val rating = findViewById<ScaleRatingBar>(R.id.ratingBar).rating
                Log.d("Rating", "rating: $rating")

                // The threshold is inclusive: a rating of 4.0 or 4.5 leads to LeaveReviewFragment,
                // while 3.5 leads to ThanksFragment.
                if (rating >= 4) {
                    Log.d("Rating", "4 or above")
                    loadFragment(LeaveReviewFragment())
                } else {
                    Log.d("Rating", "below 4")
                    loadFragment(ThanksFragment())
                }
            }
            false
        }
        analytics.trackRateMeShown()
    }

    private fun loadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()

        transaction.setCustomAnimations(
            R.anim.enter_right_home,
            R.anim.fade_out_home
        )

        // Every ACTION_UP commits a new transaction, so a later tap replaces whichever fragment is
        // already in the container.
        transaction.replace(R.id.container, fragment, fragment::class.java.simpleName)
        transaction.commit()
    }

}
