/*
 * Full-screen video ad overlay that builds a random playlist long enough to cover the remaining ad
 * time and plays it back to back in ExoPlayer, with a progress ring and a seconds-left counter.
 * launchAds creates the player and a once-a-second progress subscription. The natural end of the
 * playlist and skipAds both release the player, dispose the subscription and hide the overlay, but
 * only the natural end calls adsEnd. pause stores the position and resume seeks back to it, so
 * pause, resume and skipAds need launchAds to have run first.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.view_video_ads.view.*

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.isVisible
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.helpers.MiscHelper.debug

class VideoAdPaywallView(context: Context, attributeSet: AttributeSet): ConstraintLayout(context, attributeSet) {

    /**
     * Set only in launchAds; because the property is lateinit, any earlier access throws.
     */
    private lateinit var exoPlayer: ExoPlayer
    private var disposable: Disposable? = null
    /**
     * Ads picked for the current run, as URL and length in seconds; these seconds drive the ring
     * and the playlist-wide position.
     */
    private val adsToPlay = ArrayList<Pair<String, Int>>()
    /**
     * Total seconds of the picked ads, e.g. 30 + 15 gives 45. It is the countdown's starting value
     * and the progress denominator.
     */
    private fun getAdsDuration(): Float {
        return adsToPlay.map { it.second }.sum().toFloat()
    }

    private val sharedPref: SharedPreferences

    init {
        View.inflate(context, R.layout.view_video_ads, this)

        // Holds the saved playback position under the videoAds key between pause and resume.
        sharedPref = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
    }

    private val ads = listOf(
        "https://media.example/__ads/WizardsUnite.mp4" to 30,
        "https://media.example/__ads/TacoBell.mp4" to 15,
        "https://media.example/__ads/TikTok.mp4" to 15,
        "https://media.example/__ads/Uber.mp4" to 29,
        "https://media.example/__ads/Robinhood.mp4" to 30,
        "https://media.example/__ads/Smule_1.mp4" to 60,
        "https://media.example/__ads/Smule_2.mp4" to 15,
        "https://media.example/__ads/Sprint.mp4" to 30,
        "https://media.example/__ads/Headspace_2.mp4" to 15,
        "https://media.example/__ads/Headspace.mp4" to 15,
        "https://media.example/__ads/McDonald's.mp4" to 15,
        "https://media.example/__ads/CovetFashion.mp4" to 15,
        "https://media.example/__ads/Fishdom.mp4" to 30
    )

    fun launchAds(adsEnd: () -> Unit) {
        // Prevents a second player from being built while the overlay is already showing.
        if (!isVisible()) {
            debug("ads launch")
            exoPlayer = SimpleExoPlayer.Builder(context).build()
            playerView.player = exoPlayer
            adsToPlay.clear()
            var time = 0
            // Ads are added in random order while the running total is below
            // PaywallManager.adsTimeLeft, so the last ad may overshoot it. With 40 left and a
            // shuffle of 30, 15, 30, the first two are taken, giving 45 seconds.
            for(av in ads.shuffled()) {
                if (time < PaywallManager.adsTimeLeft) {
                    adsToPlay.add(av)
                    time += av.second
                } else {
                    break
                }
            }
            val mediaSourceList: ArrayList<MediaSource> = arrayListOf()
            val userAgent = Util.getUserAgent(context, "hooked")
            val dataSourceFactory = DefaultDataSourceFactory(context, userAgent)
            for (ad in adsToPlay) {
                mediaSourceList.add(ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(ad.first)))
            }
            // Resets the ring and shows the full total before playback starts.
            adsProgress.setProgressWithAnimation(0f, 0)
            adsProgressTxt.text = getAdsDuration().toInt().toString()
            // The picked ads play as windows in list order, which
            // getCurrentGlobalPositionInSeconds relies on.
            val mediaSource = ConcatenatingMediaSource(*mediaSourceList.toTypedArray())
            exoPlayer.prepare(mediaSource)
            exoPlayer.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            debug("ads state ready")
                        }
                        Player.STATE_ENDED -> {
                            // Same teardown as skipAds, followed by the caller's adsEnd callback.
                            exoPlayer.release()
                            disposable?.dispose()
                            hide(playerView)
                            hide(this@VideoAdPaywallView)
                            adsEnd()
                        }
                    }
                }
            })
            show(this)
            this.bringToFront()
            show(playerView)
            exoPlayer.playWhenReady = true
            startProgressHandler()
        }
    }

    fun setSkipAdsListener(skip: () -> Unit) {
        skipAdsBtn.setOnClickListener {
            // Pausing first stores the current position so resume can return to it.
            pause()
            skip()
        }
    }

    // Consume every touch so views underneath the ads don't receive it
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    fun pause() {
        debug("ads pause")
        saveCurrentPosition()
        exoPlayer.playWhenReady = false
    }

    fun resume() {
        val position = sharedPref.getLong("videoAds", 0)
        debug("ads resume $position")
        // The seek waits for the ready state, and the listener removes itself so later ready
        // states do not seek again.
        exoPlayer.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        debug("ads state ready from resume")
                        exoPlayer.seekTo(position)
                        exoPlayer.removeListener(this)
                    }
                }
            }
        })
        exoPlayer.playWhenReady = true
    }

    fun skipAds() {
        exoPlayer.stop()
        exoPlayer.release()
        disposable?.dispose()
        hide(playerView)
        hide(this)
    }

    private fun startProgressHandler() {
        // Ticks immediately and then every second; results are delivered on the main thread
        // because they update views.
        disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .map {
                getCurrentGlobalPositionInSeconds(exoPlayer.currentWindowIndex, exoPlayer.currentPosition)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                adsProgress
                    .setProgressWithAnimation(it / getAdsDuration() * 100, 0)
                adsProgressTxt.text = (getAdsDuration() - it).toInt().toString()
            }
    }

    /**
     * Turns a window index and a position in milliseconds into seconds across the whole playlist
     * by adding the lengths of all earlier ads. For example, index 2 at 7500 ms after ads of 30
     * and 15 seconds gives 7 + 45 = 52.
     */
    private fun getCurrentGlobalPositionInSeconds(index: Int, currentPosition: Long): Long {
        val currentPositionInSeconds = currentPosition / 1000
        if (index == 0) {
            return currentPositionInSeconds
        }
        return currentPositionInSeconds +
                adsToPlay
                    .take(index)
                    .map { it.second }
                    .sum()
    }

    private fun saveCurrentPosition() {
        // This is the position within the current ad only, not across the playlist.
        val position = exoPlayer.currentPosition
        val editor = sharedPref.edit()
        debug("ads save $position")
        editor.putLong("videoAds", position)
        editor.apply()
    }

}
