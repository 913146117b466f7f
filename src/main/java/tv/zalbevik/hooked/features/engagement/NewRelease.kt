/*
 * Shows a promotion for one fixed story. On creation it logs an impression and sets
 * NEW_RELEASE_SHOWN. The close icon logs a dismissal and finishes. The watch button logs a follow
 * and launches StoryActivity.
 */
package tv.zalbevik.hooked.features.engagement

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import org.koin.android.ext.android.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.features.story.StoryActivity

const val NEW_RELEASE_SHOWN = "newReleaseShown"
class NewRelease : AppCompatActivity() {

    private val sharedPref: SharedPreferences by inject()
    private val analytics: Analytics by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_new_release)

        findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            analytics.trackNewPromoDismissed()
            finish()
        }

        // This screen is not finished after launching the story, so returning from StoryActivity
        // lands back here.
        findViewById<Button>(R.id.watchBtn).setOnClickListener {
            analytics.trackNewPromoFollowed()

            val watchVideoIntent = Intent(this, StoryActivity::class.java)
            // The story UID is hard-coded and passed under the same storyUID extra key that the
            // feedback screen reads.
            watchVideoIntent.putExtra("storyUID", "trevorandthevirgin-video-2")
            watchVideoIntent.putExtra("navigationContext", NavigationContext.OTHER)
            startActivity(watchVideoIntent)
        }

        analytics.trackNewPromoShown()
        // apply() stores the flag asynchronously, unlike the synchronous commit() used by the
        // other two screens.
        sharedPref.edit().putBoolean(NEW_RELEASE_SHOWN, true).apply()
    }
}
