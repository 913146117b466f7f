/*
 * Shows a rating screen for one story, identified by the storyUID intent extra. On creation it
 * logs that feedback was shown and sets the FEEDBACK_SHOWN preference flag. Either thumb button
 * highlights its own side, grays the other, logs the rating and finishes with result code 104.
 * Back is suppressed, so in this code a tap on one of the two buttons is the only way the screen
 * closes.
 */
package tv.zalbevik.hooked.features.engagement

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.koin.android.ext.android.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout

/**
 * Preference key that onCreate sets to true each time this screen is created.
 */
const val FEEDBACK_SHOWN = "feedbackShown"

class FeedbackInterstitialActivity : AppCompatActivity() {

    private val analytics: Analytics by inject()
    private val preferences: SharedPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_interstitial)

        // May be null if the extra is absent, in which case toString() hands the text "null" to
        // every analytics call below.
        val storyUID = intent.getStringExtra("storyUID")
        findViewById<ResizeClickableConstraintLayout>(R.id.thumbsUp).setOnClickListener {
            findViewById<ResizeClickableConstraintLayout>(R.id.thumbsUp).setBackgroundResource(R.drawable.round_blue_button)
            findViewById<ResizeClickableConstraintLayout>(R.id.thumbsDown).setBackgroundResource(R.drawable.round_gray_button)
            analytics.trackThumbsUp(storyUID.toString())
            // The caller gets result code 104 for either rating, so the choice itself reaches only
            // analytics.
            setResult(104)
            finish()
        }

        findViewById<ResizeClickableConstraintLayout>(R.id.thumbsDown).setOnClickListener {
            findViewById<ResizeClickableConstraintLayout>(R.id.thumbsDown).setBackgroundResource(R.drawable.round_blue_button)
            findViewById<ResizeClickableConstraintLayout>(R.id.thumbsUp).setBackgroundResource(R.drawable.round_gray_button)
            analytics.trackThumbsDown(storyUID.toString())
            setResult(104)
            finish()
        }
        analytics.trackFeedbackShown(storyUID.toString())
        // commit() writes synchronously on the main thread, so the flag is stored before onCreate
        // returns.
        preferences.edit().putBoolean(FEEDBACK_SHOWN, true).commit()
    }

    // Back is disabled; the user has to pick a rating.
    override fun onBackPressed() {
    }
}
