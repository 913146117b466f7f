/*
 * Shows a podcast follow prompt. On creation it logs an impression and records a
 * PodcastInterstitialShown flag. The follow button opens the podcast page in whichever app handles
 * the web link, logs the follow and closes. The no-thanks link closes without logging anything.
 */
package tv.zalbevik.hooked.features.engagement

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.koin.android.ext.android.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout

class PodcastInterstitialActivity : AppCompatActivity() {

    private val analytics: Analytics by inject()
    private val preferences: SharedPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_podcast_interstitial)

        // Uses an implicit ACTION_VIEW intent. If no app can handle the link, startActivity throws
        // ActivityNotFoundException before the follow is logged or the screen finishes.
        findViewById<ResizeClickableConstraintLayout>(R.id.spotifyBtn).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://podcasts.apple.com/us/podcast/magic-locker/id1543060650")
            )
            startActivity(intent)
            analytics.trackPodcastFollowed()
            finish()
        }

        // Declining is not tracked, so only the impression from onCreate records this visit.
        findViewById<TextView>(R.id.noThanksBtn).setOnClickListener {
            finish()
        }
        analytics.trackPodcastShown()
        // The key is an inline literal rather than a shared constant, so any reader must spell it
        // exactly the same way.
        preferences.edit().putBoolean("PodcastInterstitialShown", true).commit()
    }

    private fun isSpotifyInstalled() : Boolean{
        return try {
            this.packageManager.getPackageInfo("com.spotify.music", 0)
            true
        }
        catch (e : PackageManager.NameNotFoundException) {
            false
        }
    }
}
