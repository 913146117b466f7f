/*
 * Plays video stories. A ConstraintLayout wraps an ExoPlayer fed by Widevine-protected DASH, HLS
 * or progressive sources, with custom controls, subtitles, paywall checks and credits detection,
 * and it reports to the story screen through IntentListener. StoryActivity must call initialise
 * first: it builds the player, wires the UI and calls start. start's handler polling waits for
 * playback, then starts a 500 ms progress loop that moves the seek bar, sends analytics, charges
 * and checks the paywall, and detects credits. Per-story resume, timer, furthest-seen and duration
 * values live in SharedPreferences under keys built from positionName. The paywall timer mutes
 * playback and lets it run, then seeks back to where the timer appeared.
 */
package tv.zalbevik.hooked.features.story

import android.util.Log
import com.google.android.exoplayer2.ExoPlaybackException
import java.io.IOException
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.GestureDetectorCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mux.stats.sdk.core.model.CustomerPlayerData
import com.mux.stats.sdk.core.model.CustomerVideoData
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer
import kotlinx.android.synthetic.main.video_player.view.*
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.java.KoinJavaComponent
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.common.ContentUnavailableException
import tv.zalbevik.hooked.core.common.HookedMediaDrmCallback
import tv.zalbevik.hooked.core.common.dpToPx
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.invisible
import tv.zalbevik.hooked.core.common.isVisible
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.features.paywall.VideoViewTimer
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Video

/**
 * Convert duration in milliseconds (Long) to string
 *
 * @return formatted time with type (hh:mm:ss) or (mm:ss)
 */

fun Long.millisecToDuration(): String{

    // The empty initial value is always overwritten by one of the three branches below.
    var formattedVideoDuration = ""
    // Whole seconds come from integer division, so sub-second parts are dropped; for example, 1999
    // ms becomes 1 s.
    val timeInSeconds = this / 1000
    val timeInMinutes = timeInSeconds / 60
    Log.d("Duration", "in minutes = " + timeInMinutes)

    // Branches by length. Above 3600000 ms the result has unpadded hours, e.g. 3725000 gives 3725
    // s and "1:02:05". Otherwise it has zero-padded minutes and seconds, e.g. 65000 gives "01:05",
    // and exactly 3600000 gives "60:00". Zero or negative input gives "00:00".
    when {
        this > 60 * 60 * 1000 -> {
            var hours = "" + (timeInSeconds / 3600)
            var minutes = "" + (timeInSeconds % 3600 / 60)
            var seconds = "" + timeInSeconds % 60;
            if (timeInSeconds % 3600 / 60 <= 9){
                minutes = "0$minutes"
            }
            if (timeInSeconds % 60 <= 9){
                seconds = "0$seconds"
            }
            formattedVideoDuration = "$hours:$minutes:$seconds"
        }
        this > 0 -> {
            var minutes = "" + timeInSeconds / 60
            var seconds = "" + timeInSeconds % 60;
            if (timeInSeconds % 60 <= 9){
                seconds = "0$seconds"
            }
            if (timeInSeconds / 60 <= 9){
                minutes = "0$minutes"
            }
            formattedVideoDuration = "$minutes:$seconds"
        }
        else -> formattedVideoDuration = "00:00"
    }
    return formattedVideoDuration
}
/**
 * sourceException throws IllegalStateException when the error is not of source type; that case
 * becomes null so callers can chain on the result.
 */
fun ExoPlaybackException.getSourceExceptionOrNull(): IOException? {
    return try { sourceException }
    catch(e:IllegalStateException) { null }
}
/**
 * Used only in log and Crashlytics messages; the source part reads null for non-source errors.
 */
fun ExoPlaybackException.getFormattedException():String =
    "$this - ${getSourceExceptionOrNull()} "

/**
 * Implementing KoinComponent lets the by inject() delegate below resolve SharedPreferences.
 * Analytics and PaywallManager are fetched eagerly when the view is constructed.
 */
class VideoPlayer(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    KoinComponent {

    val TAG = javaClass.simpleName
    private val sharedPref: SharedPreferences by inject()
    private val analytics: Analytics = KoinJavaComponent.get(Analytics::class.java)
    private val paywallManager: PaywallManager = KoinJavaComponent.get(PaywallManager::class.java)

    /**
     * Set by initialise. The progress, credits, paywall and UI code force-unwrap it and its video,
     * so they assume initialise has already run.
     */
    private var currentStory: NewStory? = null
    private var listener: IntentListener? = null

    /**
     * Null until setupPlayer builds it; each use goes through ?. or a preceding null check.
     */
    private var player: ExoPlayer? = null

    /**
     * "v-" plus the story id once initialise runs. While it is null, every position save is
     * skipped and every position read returns 0.
     */
    private var positionName: String? = null

    /**
     * The no-argument Handler uses the looper of the thread that builds the view, so posted
     * runnables run there; for an inflated view that is the UI thread.
     */
    private val autoVideoHandler = Handler()

    /**
     * Set on STATE_ENDED. It disables the READY handling and makes later saves store 0.
     */
    var videoFinished: Boolean = false
    /**
     * Set true only in onCreditsReached and never reset in this class, so credits fire once per
     * instance and later saves store 0.
     */
    private var isCreditsReached: Boolean = false

    /**
     * Assigned in initialiseUI; onDetachedFromWindow checks isInitialized because the view can
     * detach without initialise having run.
     */
    private lateinit var mListener: OrientationEventListener
    /**
     * 0 for portrait and 1 for landscape, as written by the orientation listener.
     */
    var lastOrientation = 0

    private var isShowingAds: Boolean = false

    /**
     * Milliseconds taken from a positive notification time; the next start call uses it and clears
     * it.
     */
    private var timeFromDeeplink: Int? = null

    private val gestureDetector: GestureDetectorCompat

    init {
        Log.d(TAG, "Init")
        View.inflate(context, R.layout.video_player, this)
        setBackgroundColor(Color.BLACK)

        // Single taps toggle the control panel. Double taps are declined with false. onDown
        // returns true because GestureDetector only follows a gesture whose down event was
        // accepted.
        gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                findViewById<ConstraintLayout?>(R.id.videoPanelBar)?.let {
                    // The panel is stretched to the player view's height before it is shown.
                    it.layoutParams.height = findViewById<PlayerView>(R.id.playerView).height
                    player?.apply {
                        // Once the position reaches the duration, for example after the video
                        // ends, a tap no longer touches the panel.
                        if (duration > currentPosition) {
                            findViewById<ImageButton?>(R.id.videoPlayPauseButton)?.apply {
                                if (isPlaying)
                                    setImageResource(R.drawable.player_pause)
                                else
                                    setImageResource(R.drawable.player_play)
                            }

                            when {
                                // A tap on a visible panel only sends HideNavigation; the panel
                                // itself is not hidden in this method.
                                it.visibility == View.VISIBLE -> listener?.forwardIntent(HideNavigation)
                                else -> {
                                    it.bringToFront()
                                    it.show()

                                    // Hides again after 5 s only if playback is still running and
                                    // the panel is still visible. It is posted on the panel view,
                                    // so clearing autoVideoHandler does not cancel it.
                                    it.postDelayed({
                                        if (isPlaying && it.visibility == View.VISIBLE) {
                                            listener?.forwardIntent(HideNavigation)
                                        }
                                    }, 5000)
                                }
                            }
                        }
                    }
                }

                // Reports the tap as a click, which also runs any OnClickListener set on this
                // view.
                performClick()

                return true
            }

            override fun onDoubleTap(e: MotionEvent?): Boolean {
                return false
            }

            override fun onDown(e: MotionEvent?): Boolean {
                return true
            }
        })

        // Consumes every touch so events reach only the gesture detector.
        // showContentRestrictionError replaces this listener and showStoryUnlocked installs an
        // equivalent one again.
        setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
    }

    private fun fastForward() {
        player?.seekTo(player!!.currentPosition + 15000)
    }

    /**
     * Cloning first keeps every other constraint from the inflated layout. Only the gem button's
     * start anchor and margins and the gem bank's end anchor change: 24 dp bottom and 8 dp end.
     */
    fun reorganizeViewForPortrait() {
        val set = ConstraintSet()
        set.clone(this)
        set.connect(R.id.gemBtn, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.setMargin(R.id.gemBtn, ConstraintSet.BOTTOM, dpToPx(24, context))
        set.setMargin(R.id.gemBtn, ConstraintSet.END, 0)
        set.connect(
            R.id.gemBank,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
        set.setMargin(R.id.gemBank, ConstraintSet.END, dpToPx(8, context))
        set.applyTo(this)
    }

    /**
     * In landscape the gem button loses its start anchor and gets 24 dp end and bottom margins.
     * The gem bank aligns to the close button's end with 32 dp while that button is visible, and
     * to the parent end with 24 dp otherwise.
     */
    fun reorganizeViewForLandscape() {
        val set = ConstraintSet()
        set.clone(this)
        set.clear(R.id.gemBtn, ConstraintSet.START)
        set.setMargin(R.id.gemBtn, ConstraintSet.BOTTOM, dpToPx(24, context))
        set.setMargin(R.id.gemBtn, ConstraintSet.END, dpToPx(24, context))

        when {
            btnClose.isVisible() -> {
                set.connect(
                    R.id.gemBank,
                    ConstraintSet.END,
                    R.id.btnClose,
                    ConstraintSet.END
                )
                set.setMargin(R.id.gemBank, ConstraintSet.END, dpToPx(32, context))
            }
            else -> {
                set.connect(
                    R.id.gemBank,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
                set.setMargin(R.id.gemBank, ConstraintSet.END, dpToPx(24, context))
            }
        }
        set.applyTo(this)
    }

    /**
     * The player is released and autoVideoHandler emptied, which stops both start's polling and
     * the progress loop. The orientation listener is disabled only if initialiseUI assigned it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        Log.d(TAG, "VideoPlayer detached")

        player?.release()
        autoVideoHandler.removeCallbacksAndMessages(null)
        if (::mListener.isInitialized) mListener.disable()
    }

    /**
     * Entry point for ShowVideoState, and currentStory.video must be non-null. The order matters:
     * story and listener are stored first because initialiseUI force-unwraps currentStory and
     * forwards intents, and setupPlayer must create the player before start seeks on it.
     */
    fun initialise(
        intentListener: IntentListener,
        currentStory: NewStory,
        timeFromNotif: Int? = null,
        playbackPosition: Long?
    ) {
        // timeFromNotif is in seconds and only positive values count; for example, 90 becomes
        // 90000 ms. Null, 0 or negative values leave timeFromDeeplink as it was.
        timeFromNotif?.takeIf { it > 0 }?.let {
            timeFromDeeplink = it * 1000
        }
        Log.d(TAG, "Video initialise timeNotif:" + timeFromDeeplink)

        this.currentStory = currentStory
        listener = intentListener

        // Prefix for every SharedPreferences key this story's positions use: the plain resume key,
        // "timer" + prefix, prefix + "_maxSeen" and key + "_duration".
        positionName = "v-" + currentStory.id

        setupPlayer(currentStory.video!!, currentStory.seriesTitle)
        initialiseUI(currentStory)

        // The story's startTime is in seconds and the preview position in milliseconds; start
        // chooses between them and the saved values.
        start(startTime = currentStory.video?.startTime, fromPreviewPosition = playbackPosition)

        // The first progress tick is posted later from start's polling, so this only drops
        // progress callbacks already queued on autoVideoHandler.
        autoVideoHandler.removeCallbacks(videoPlayerProgress)
    }

    /**
     * fromTimer only decides whether the view is brought to the front once playback starts. Paths
     * from the paywall timer pass true, so the timer overlay stays on top.
     */
    fun start(fromTimer: Boolean = false, fromPreviewPosition: Long? = null, startTime: Long? = null) {
        Log.d(TAG, "start  fromPreview: $fromPreviewPosition startTime: $startTime positionName: $positionName")
        // Start position precedence: deep-link time, then a positive saved position under
        // positionName, then a positive preview position, then the story's startTime in seconds,
        // else 0. timeFromDeeplink is cleared once used, so later calls fall back to the saved
        // position.
        var start: Long? =
            timeFromDeeplink?.toLong() ?: positionName?.let {
                sharedPref.getInt(it, 0).takeIf { it > 0 }?.toLong()
            }

        timeFromDeeplink = null

        // Worked case: no deep-link time, saved key 0, preview null and startTime 12 gives a seek
        // to 12000 ms. A preview position of 30000 would take precedence over startTime.
        if (start == null) {
            start = fromPreviewPosition?.takeIf { it > 0 } ?: (
                    startTime?.let { startTime * 1000 } ?: 0
                    )
        }

        Log.d(TAG, "start currentPosition: $start")
        // The seek happens before playWhenReady, so playback begins at the chosen point.
        player?.seekTo(start)
        player?.playWhenReady = true

        // This polling runs on autoVideoHandler, so clearing autoVideoHandler also stops it. It
        // rechecks every 500 ms until the player reports playing, then starts the progress loop.
        autoVideoHandler.postDelayed(object : Runnable {
            override fun run() {
                val runnable = this

                player?.apply {
                    if (isPlaying) {
                        // Reported once per start call, when the poll first sees playback, so each
                        // resume through start reports another video start.
                        currentStory?.run { analytics.trackVideoStarted(this, getOrientation()) }
                        findViewById<ConstraintLayout>(R.id.videoPanelBar).layoutParams.height =
                            this@VideoPlayer.height

                        if (!fromTimer) {
                            bringToFront()
                        }

                        // Seek-bar units are milliseconds, matching updateVideoProgress and
                        // userSeek. The duration is read only after playback begins, once the
                        // player has loaded the media.
                        findViewById<AppCompatSeekBar>(R.id.seekBar).max = duration.toInt()
                        // Removing first keeps a single progress loop running when start is called
                        // repeatedly.
                        autoVideoHandler.removeCallbacks(videoPlayerProgress)
                        autoVideoHandler.postDelayed(videoPlayerProgress, 250)
                    } else {
                        autoVideoHandler.postDelayed(runnable, 500) // delay to wait for player to get ready
                    }
                }
            }
        }, 500)
    }

    /**
     * Saves the position before pausing, so a later start reads it back as the saved position.
     */
    fun pause() {
        saveCurrentPosition()
        player?.playWhenReady = false
    }

    /**
     * Builds the source from availableVideoUrl and picks DASH, HLS or progressive by
     * Util.inferContentType on the URI. All three share one HTTP data source factory and one DRM
     * session manager.
     */
    private fun getVideoSource(video: Video): MediaSource {

        val videoToLoad = video.availableVideoUrl
        Log.d("VideoUrls", "use $videoToLoad")
        val uri = Uri.parse(videoToLoad)

        val dataSourceFactory =
            DefaultHttpDataSourceFactory(Util.getUserAgent(context, "hooked"))

        Log.d("VideoUrl", "videoId ${video.id}")
        // License requests go through HookedMediaDrmCallback with the video id and the stored
        // sessionToken, which is null when no token is saved.
        val drmCallback = HookedMediaDrmCallback(
            null,
            dataSourceFactory,
            video.id,
            sharedPref.getString("sessionToken", null)
        )


        val drmSessionManager =
            DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(
                C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER
            )
                .setPlayClearSamplesWithoutKeys(true)
                .build(drmCallback)

        var mediaSource: MediaSource
        when (Util.inferContentType(uri)) {
            C.TYPE_DASH -> {
                mediaSource =
                    DashMediaSource.Factory(dataSourceFactory).setDrmSessionManager(
                        drmSessionManager
                    )
                        .createMediaSource(uri)
            }
            C.TYPE_HLS -> {
                mediaSource = HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(
                    drmSessionManager
                ).createMediaSource(uri)
            }
            else -> {
                mediaSource =
                    ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(
                        drmSessionManager
                    )
                        .createMediaSource(uri)
            }
        }
        return mediaSource
    }

    /**
     * Routes seek-bar releases: an unchanged target does nothing, forward targets pass through
     * forward's paywall check, and backward targets go through rewind.
     */
    private fun userSeek(seekTo: Long) {
        player?.run {
            if (seekTo == currentPosition) {
                return
            } else if (seekTo > currentPosition) {
                // forward
                forward(seekTo)
            } else {
                // rewind
                rewind(seekTo)
            }
        }
    }

    /**
     * The default step is 10 s back. saveMaxSeen runs before the seek, so the furthest point
     * reached is recorded while the player is still there, and later forward seeks back up to it
     * stay allowed.
     */
    private fun rewind(seekPosition: Long? = null) {
        if (player != null) {
            currentStory?.run { analytics.trackRewind(this.uid) }
            saveMaxSeen()
            player?.seekTo(seekPosition ?: player!!.currentPosition - 10000)
        }
    }

    /**
     * The default step is 10 s ahead. A jump more than 2 whole seconds past the recorded max-seen
     * needs paywallManager.canForward. When that refuses, playback pauses and ForwardPaywall is
     * sent instead of seeking.
     */
    private fun forward(seekPosition: Long? = null) {
        if (player != null) {
            currentStory?.run { analytics.trackForward(this.uid) }
            val seekToTime = seekPosition ?: player!!.currentPosition + 10000

            val maxSeen = getMaxSeen()
            // Compared in whole seconds: a maxSeen of 120000 allows targets up to 122999 (122 s),
            // while 123000 gives 123 > 122 and asks canForward.
            if ((seekToTime / 1000).toInt() > (maxSeen / 1000) + 2 && !paywallManager.canForward(
                    currentStory!!.uid,
                    context
                )
            ) {
                player?.pause()
                listener?.forwardIntent(ForwardPaywall)
            } else {
                player?.seekTo(seekToTime)
            }
        }
    }

    /**
     * Reports the position capped at the credits point rather than the raw player position.
     */
    fun trackVideoPaused() {
        currentStory?.apply {
            analytics.trackVideoPaused(this, getCurrentCappedPosition())
        }
    }

    /**
     * Shows the close button when the user is subscribed, has free access, or the read-story count
     * has reached the unlock threshold. Otherwise it returns without touching the button. The
     * click saves the position and reports the pause before ExitVideo, so the resume point is
     * stored first.
     */
    fun setExitButton() {
        val showExitSubscribed = (ConfigHelper.countReadStory >= ConfigHelper.storiesToUnlockChannelsCount)
        val isSubscribed = ConfigHelper.checkIfUserSubscribed()
        val freeAccess = ConfigHelper.freeAccess

        if (!(isSubscribed || showExitSubscribed || freeAccess)) {
            return
        }

        btnClose?.show()
        btnClose?.setOnClickListener {
            saveCurrentPosition()
            trackVideoPaused()
            listener?.forwardIntent(ExitVideo)
        }
    }


    /**
     * Resumes playback when the READY-and-playWhenReady check says it is not playing, then shows
     * the next-story block with a countdown of the given seconds. On expiry or a tap,
     * HideNavigation and then GoToNextStory are sent. The watch-end button cancels the countdown
     * and hides itself, leaving the block shown.
     */
    fun showStoryEnd(seconds: Int, nextStory: NewStory) {
        if (!isPlaying(player)) {
            this@VideoPlayer.player?.playWhenReady = true
            listener?.forwardIntent(HideNavigation)
        }
        nextVideoStoryBlock.show()
        nextVideoStoryBlock.bringToFront()

        nextStoryBtn.start(seconds) {
            listener?.forwardIntent(HideNavigation)
            listener?.forwardIntent(GoToNextStory(nextStory))
        }
        nextStoryBtn.onClick {
            listener?.forwardIntent(HideNavigation)
            listener?.forwardIntent(GoToNextStory(nextStory))
        }

        watchEndBtn?.setOnClickListener {
            nextStoryBtn.cancelTimer()
            watchEndBtn.visibility = View.GONE
        }
    }

    fun stopNextUpTimer() {
        nextStoryBtn.cancelTimer()
    }

    /**
     * timerShowing is true from showTimer until hideTimer. timerFinished is true from hideTimer
     * until the next READY event, which restores volume and resumes once.
     */
    private var timerShowing = false
    private var timerFinished = false

    private fun resumePlay(fromTimer: Boolean = false) {
        Log.d(TAG, "video resume fromtimer:" + fromTimer)
        // With fromTimer, the position comes from the "timer" key. If it is 0, start() is used
        // instead, and that reads the plain key, not the timer one. The deep-link time is used up
        // by initialise's start(), so it plays no part here.
        val position = (positionName?.let {
            val posKey = if (fromTimer) "timer${it}" else it
            sharedPref.getInt(posKey, 0)
        } ?: 0)

        // Skipped entirely when there is no player. A positive position seeks and plays directly,
        // without start's polling or its video-started report.
        player?.run {
            if (position > 0) {
                MiscHelper.debug("video onPrepared from position $position")
                player?.seekTo((position).toLong())
                player?.playWhenReady = true
            } else {
                MiscHelper.debug("video onPrepared from start")
                start(fromTimer = fromTimer)
            }
        }
    }

    private fun goToCredits() {
        player?.run {
            currentStory?.run {
                seekTo(if (video!!.creditsTime == 0L) player!!.duration - 10000 else video!!.creditsTime * 1000)
            }
        }
    }

    /**
     * The seek bar always takes currentPosition in ms. When the video has ended, the elapsed label
     * shows the full duration rather than the last reported position.
     */
    private fun updateVideoProgress(videoEnded: Boolean) {
        player?.run {
            seekBar.progress = currentPosition.toInt()
            val time = if (videoEnded) duration else currentPosition
            videoStartTime.text = time.millisecToDuration()
            videoEndTime.text = player!!.duration.millisecToDuration()
        }
    }

    /**
     * Runs on each progress tick while playing. Restricted content sends RESTRICTED_CONTENT on
     * each such tick without pausing. Otherwise the current position is charged first. If watching
     * may not continue and no paywall timer is showing, playback pauses and a VIDEO paywall is
     * requested; while the timer is up, muted playback may run past the limit.
     */
    private fun checkForVideoPaywall() {
        currentStory?.let {
            if (!it.canAccessContent(sharedPref)) {
                listener?.forwardIntent(VideoShowPaywall(PaywallType.RESTRICTED_CONTENT))
                return@checkForVideoPaywall
            }

            player?.run {
                paywallManager.chargeVideoPaywall(currentPosition, it, context)
                if (paywallManager.canContinueWatching(it, context, it.video?.hasMultipleVideoPaywalls() == true)) {
                    return@checkForVideoPaywall
                } else if (!timerShowing && !paywallManager.canContinueWatching(it, context, it.video?.hasMultipleVideoPaywalls() == true)) {
                    Log.d("VideoPaywal", "$timerShowing")
                    player?.pause()
                    listener?.forwardIntent(VideoShowPaywall(PaywallType.VIDEO))
                }
            }
        }
    }

    /**
     * Reposts itself every 500 ms for as long as a player exists, even while paused, but does its
     * work only while playing. It stops when its callbacks are removed from autoVideoHandler or
     * the player is null.
     */
    private var videoPlayerProgress: Runnable = object : Runnable {
        override fun run() {
            val handler = this

            player?.run {
                if (isPlaying) {
                    updateVideoProgress(false)

                    currentStory?.let {
                        analytics.trackVideoViewed(
                            it,
                            currentPosition.toInt(),
                            duration.toInt(),
                            getOrientation()
                        )
                    }
                    checkForVideoPaywall()

                    // The credits point is creditsTime seconds × 1000, or 10 s before the end when
                    // creditsTime is 0. For example, a duration of 600000 gives 590000, and a
                    // creditsTime of 540 gives 540000. isCreditsReached keeps it from firing
                    // twice.
                    val vidTime = currentStory!!.video!!.creditsTime
                    val creditsShownTime =
                        if (vidTime == 0L) duration - 10000 else vidTime * 1000

                    if (creditsShownTime <= currentPosition && !isCreditsReached) {
                        onCreditsReached()
                    }
                }
                autoVideoHandler.postDelayed(handler, 500)
            }
        }
    }

    /**
     * Marks credits reached, which makes later saves store 0 and lets the play button resume
     * without a seek, then reports completion and CreditsReached.
     */
    private fun onCreditsReached() {
        Log.d(TAG, "Credits reached")
        isCreditsReached = true
        currentStory?.run { analytics.trackVideoStoryCompleted(this, getOrientation()) }
        listener?.forwardIntent(CreditsReached)
    }

    private val playerStateListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> {
                    Log.d(TAG, "playwhenready: $playWhenReady  state: IDLE")
                }
                Player.STATE_BUFFERING -> {
                    Log.d(TAG, "playwhenready: $playWhenReady  state: BUFFERING")
                }
                // READY also fires after every seek. While the timer is showing, each READY
                // keeps playback muted.
                Player.STATE_READY -> {
                    Log.d(TAG, "playwhenready: $playWhenReady  state: READY")
                    // READY handling is skipped once the video has ended or while ads are flagged.
                    if (!videoFinished && !isShowingAds) {
                        if (timerShowing) {
                            this@VideoPlayer.player?.audioComponent?.volume = 0f
                        } else {
                            // Only the first READY after hideTimer restores the volume and resumes
                            // from the timer key. Clearing timerFinished afterwards stops later
                            // READY events from repeating this.
                            if (timerFinished) {
                                this@VideoPlayer.player?.audioComponent?.volume = 1f
                                resumePlay(timerFinished)
                            }
                            timerFinished = false
                        }
                    }
                }
                Player.STATE_ENDED -> {
                    Log.d(TAG, "playwhenready: $playWhenReady  state: ENDED")
                    // Marks the video finished so later saves store 0, shows the full duration,
                    // hides the play button and brings up the share panel on a dark background.
                    videoFinished = true
                    updateVideoProgress(true)
                    videoPlayPauseButton.invisible()

                    videoPanelShare.bringToFront()
                    setBackgroundResource(R.color.dark_black)
                    videoPanelShare.show()
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            Log.d(TAG, "player error source: ${error.getFormattedException()}")

            // Firebase player exception
            FirebaseCrashlytics.getInstance()
                .log("player error source: ${error.getFormattedException()}")

            // Only a ContentUnavailableException behind a source error shows the restriction
            // overlay; other errors are only logged and sent to Crashlytics.
            val contentException = error.getSourceExceptionOrNull()?.cause
            if (contentException is ContentUnavailableException) {
                showContentRestrictionError()
            }
        }
    }

    /**
     * Saves the position under the timer key first, so hideTimer can come back to it. The timer's
     * speed-up action sends SpeedUp(VIDEO), and its expiry calls hideTimer. Playback then
     * continues muted from that same saved point.
     */
    fun showTimer(time: Long) {
        findViewById<VideoViewTimer?>(R.id.videoTimer)?.apply {
            saveCurrentPosition(fromTimer = true)

            show()

            setSpeedUpTimeListener { this@VideoPlayer.listener?.forwardIntent(SpeedUp(PaywallType.VIDEO)) }
            setTimer(time, this@VideoPlayer::hideTimer)
            timerFinished = false

            // playback can continue for the timer time period
            timerShowing = true
            continueMutedPlaybackInBackground()
            bringToFront()
        }
    }

    /**
     * Hides the panel and requests the other orientation, judged by the current display rotation.
     */
    private var videoFullscreenClick = OnClickListener {
        Log.d("PanelBar", "invisible videoFullscreenClick")
        videoPanelBar.invisible()
        when {
            isLandscape() -> {
                listener?.forwardIntent(ChangeOrientation(Orientation.PORTRAIT))
            }
            else -> {
                listener?.forwardIntent(ChangeOrientation(Orientation.LANDSCAPE))
            }
        }
    }



    /**
     * Mutes before resumePlay(true), so the seek to the just-saved timer position restarts
     * silently. READY keeps it muted while timerShowing is true.
     */
    private fun continueMutedPlaybackInBackground() {
        Log.d(TAG, "continueMutedPlaybackInBackground")
        this@VideoPlayer.player?.audioComponent?.volume = 0f
        resumePlay(true)
    }

    fun hideTimer() {
        findViewById<VideoViewTimer?>(R.id.videoTimer)?.hide()
        goBackToVideoPositionBeforeTimer()
    }

    /**
     * Flag order matters. Clearing timerShowing lets READY stop muting, and setting timerFinished
     * makes the next READY restore volume and resume again. resumePlay(true) seeks back to the
     * position saved by showTimer, so progress made during muted playback is dropped.
     */
    private fun goBackToVideoPositionBeforeTimer() {
        timerShowing = false
        timerFinished = true

        Log.d(TAG, "goBackToVideoPositionBeforeTimer resume")
        resumePlay(true)

        this@VideoPlayer.player?.audioComponent?.volume = 1f
    }

    /**
     * Creates a SimpleExoPlayer and binds it to the player view, then attaches the state listener.
     * It optionally attaches Mux stats, prepares the source and sets up subtitle detection.
     */
    private fun setupPlayer(cfVideo: Video, seriesTitle: String?) {

        val trackSelector = DefaultTrackSelector(context).apply {
            // Prefers English text tracks when the stream offers subtitles.
            setParameters(buildUponParameters().setPreferredTextLanguage("en"))
        }

        player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
        (findViewById<PlayerView>(R.id.playerView)).player = player



        player?.addListener(playerStateListener)

        val video = getVideoSource(cfVideo)

        // Mux reporting runs only when the config flag is on. The cast to Activity then requires
        // the view's context to be an Activity.
        if (ConfigHelper.sendVideoDataToMux) {
            val muxCustomerPlayerData = CustomerPlayerData()
            muxCustomerPlayerData.environmentKey = "YOUR_MUX_ENV_KEY"
            val muxCustomerVideoData = CustomerVideoData()
            muxCustomerVideoData.videoTitle = seriesTitle

            val muxStats = MuxStatsExoPlayer(
                context,
                player,
                "main_player",
                muxCustomerPlayerData,
                muxCustomerVideoData
            )

            val size = Point()
            (context as Activity).windowManager.defaultDisplay.getSize(size)
            muxStats.setScreenSize(size.x, size.y)
            muxStats.setPlayerView(findViewById<PlayerView>(R.id.playerView).videoSurfaceView)
        }

        // The state listener is already attached before prepare, so it receives the first state
        // changes.
        player?.prepare(video)



        // A local flag captured by the text-output callback, so the CC button is wired only on the
        // first non-empty cue list. Subtitles start hidden with the button in its off style.
        var isSubAdded = false

        player?.textComponent?.addTextOutput {
            if (it.size >= 1) {
                if (!isSubAdded) {
                    ccBtn.show()
                    setCCOff()
                    ccBtn.setOnClickListener { toggleSubtitle() }

                    val sv = findViewById<PlayerView>(R.id.playerView).subtitleView
                    if (sv != null) {
                        val params = sv.layoutParams as FrameLayout.LayoutParams?
                        if (params != null) {
                            // Lifts the subtitles 16 dp from the bottom when the subtitle view has
                            // FrameLayout params.
                            params.bottomMargin = dpToPx(16, context)
                        }
                    }

                    isSubAdded = true
                    Log.d(TAG, "Subtitle show CC")
                }
            }
        }
    }

    /**
     * Toggles on the subtitle view's current visibility and reports the new state with the story
     * uid.
     */
    private fun toggleSubtitle() {
        findViewById<PlayerView>(R.id.playerView)?.subtitleView?.apply {
            if (isVisible()) {
                setCCOff()
                analytics.trackCCOff(currentStory!!.uid)
            } else {
                setCCOn()
                analytics.trackCCOn(currentStory!!.uid)
            }
        }
    }

    private fun setCCOff() {
        findViewById<PlayerView>(R.id.playerView)?.subtitleView?.apply {
            hide()
        }

        ccBtn.setTextColor(resources.getColor(R.color.white))
        ccBtn.setBackgroundResource(R.drawable.cc_background_off)
    }

    private fun setCCOn() {
        findViewById<PlayerView>(R.id.playerView)?.subtitleView?.apply {
            show()
        }

        ccBtn.setTextColor(resources.getColor(R.color.dark_black))
        ccBtn.setBackgroundResource(R.drawable.cc_background_on)
    }

    /**
     * Sets the aspect ratio from the video and the title size by orientation (40 sp landscape, 24
     * sp portrait), and shows episodes for multi-episode or multi-season stories. It then wires
     * the exit button, the orientation listener, rewind and forward (per the pay-per-view check)
     * and the click handlers. Last, it sends HideNavigation and shows the view.
     */
    private fun initialiseUI(story: NewStory) {
        story.video?.apply {
            val ratio = this.ratio
            val set = ConstraintSet()
            set.clone(this@VideoPlayer)
            // The ratio is passed in its string form, so it must be a format ConstraintSet
            // accepts, such as "16:9" or a decimal width/height.
            set.setDimensionRatio(R.id.playerView, "$ratio")
            set.applyTo(this@VideoPlayer)
        }

        findViewById<TextView>(R.id.videoTitle).text = story.seriesTitle
        if (isLandscape())
            findViewById<TextView>(R.id.videoTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
        else findViewById<TextView>(R.id.videoTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)


        // check if this will be a multi-episode story
        if (story.episodeCount > 1 || story.seasonCount > 1) {
            episodesBtn.show()
            episodesBtn.setOnClickListener { listener?.forwardIntent(OpenEpisodes()) }
        } else {
            episodesBtn.hide()
        }

        setExitButton()

        // Called on every sensor change, not only on rotations, so the title size is reapplied
        // each time, and lastOrientation records 0 or 1.
        mListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(v: Int) {
                var cur = 0

                if (isLandscape()) {
                    cur = 1
                    findViewById<TextView>(R.id.videoTitle).setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        40f
                    )
                } else findViewById<TextView>(R.id.videoTitle).setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    24f
                )

                if (cur != lastOrientation) {
                    Log.d("PanelBar", "invisible OrientationEventListener")
                    lastOrientation = cur
                }
            }
        }
        if (mListener.canDetectOrientation())
            mListener.enable()



        // Without pay-per-view rewind and forward, the buttons are hidden and the seek bar gets no
        // change listener, so dragging it never seeks. showStoryUnlocked wires them later.
        if (paywallManager.ppvCanRewindAndForward(currentStory!!.uid, context)) {
            enableRewindAndForward()
        } else {
            // remove rewind and forward buttons on player
            rewindBtn.hide()
            forwardBtn.hide()
        }

        videoPlayPauseButton.setOnClickListener(videoPlayPauseClick)
        videoFullScreen.setOnClickListener(videoFullscreenClick)
        // The share panel stays invisible until STATE_ENDED shows it.
        videoPanelShare.invisible()
        buttonShare.setOnClickListener { listener?.forwardIntent(ShareClick) }
        progressBar.hide()

        listener?.forwardIntent(HideNavigation)

        show()
        playerView.apply {
            post {
                Log.d(TAG, "PlayerView post")
            }
            // Removes itself on the first layout with a non-zero size; it only logs.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (measuredWidth > 0 && measuredHeight > 0) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        Log.d(TAG, "PlayerView aftermeasured")
                    }
                }
            })
        }
    }

    /**
     * Three cases. When playing, it reports the pause and pauses. When not playing after credits,
     * it only sets playWhenReady, skipping start, whose saved key holds 0 once credits are
     * reached. Otherwise it saves the position and calls start, which reads it back (paused at
     * 45000 resumes at 45000), then restarts the progress loop after 250 ms.
     */
    private var videoPlayPauseClick = OnClickListener {
        Log.d(TAG, "videoPlayPauseClick")
        player?.run {
            if (isPlaying) {
                Log.d(TAG, "videoPlayPauseClick isPlaying so pause")
                trackVideoPaused()
                pause()
                videoPlayPauseButton.setImageResource(R.drawable.player_play)
            } else if (isCreditsReached) {
                this@VideoPlayer.player?.run { playWhenReady = true }
                listener?.forwardIntent(HideNavigation)
            } else {
                Log.d(TAG, "videoPlayPauseClick not playing so unpause")
                saveCurrentPosition()
                start()
                videoPlayPauseButton.setImageResource(R.drawable.player_pause)

                Log.d("PanelBar", "invisible videoPlayPauseClick")
                listener?.forwardIntent(HideNavigation)
                autoVideoHandler.removeCallbacks(videoPlayerProgress)
                autoVideoHandler.postDelayed(
                    videoPlayerProgress,
                    250
                )
            }
        }
    }

    /**
     * The buttons step 10 s through rewind and forward, and the seek bar seeks through userSeek,
     * so every forward path passes the paywall check.
     */
    private fun enableRewindAndForward() {
        rewindBtn.setOnClickListener { rewind() }
        forwardBtn.setOnClickListener { forward() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // While dragging, only the elapsed label follows the thumb; the seek waits for the
                // release.
                if (isUserSeeking) {
                    videoStartTime.text = progress.toLong().millisecToDuration()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // The progress loop is removed during a drag so it does not pull the thumb back to
                // the playing position.
                autoVideoHandler.removeCallbacks(videoPlayerProgress)
                isUserSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Log.d(TAG, "SeekBart onStopTrackingTouch " + seekBar.progress)
                isUserSeeking = false
                // On release, the seek goes through userSeek and the progress loop restarts after
                // 200 ms.
                userSeek(seekBar.progress.toLong())
                autoVideoHandler.postDelayed(videoPlayerProgress, 200)
            }

        })
    }

    private var isUserSeeking = false

    /**
     * READY plus playWhenReady. Unlike ExoPlayer.isPlaying, it does not consider playback
     * suppression.
     */
    private fun isPlaying(player: ExoPlayer?): Boolean {
        return if (player == null) {
            false
        } else player.playbackState == Player.STATE_READY && player.playWhenReady
    }

    /**
     * Nothing is saved before initialise or at position 0. After the end or the credits, the
     * stored position is 0, which start and resumePlay treat as no saved position. The max-seen
     * value is updated before the position is written, the duration goes under key + "_duration",
     * and commit writes synchronously.
     */
    fun saveCurrentPosition(fromTimer: Boolean = false) {
        if (positionName == null) {
            return
        }

        if (player != null) {
            val position = player!!.currentPosition.toInt()
            if (position == 0) {
                return
            }

            Log.d(TAG, "savePos time " + position + " fromtimer:" + fromTimer)
            val editor = sharedPref.edit()
            var key = if (fromTimer) "timer${positionName}" else positionName

            if (key != null) {
                val defaultCurrentPosition =
                    if (videoFinished || isCreditsReached) 0 else position
                saveMaxSeen()
                editor.putInt(key, defaultCurrentPosition)
                editor.putLong(key + "_duration", player!!.duration)
                editor.commit()
            }
        }
    }

    private fun saveMaxSeen() {
        if (positionName == null || player == null) {
            return
        }

        val editor = sharedPref.edit()
        // _maxSeen becomes the largest of its stored value, the saved resume position and the
        // current position. For example, stored 120000 and current 90000 keep 120000.
        val maxSeen = maxOf(getMaxSeen(), getSavedPosition())

        if (maxSeen >= player!!.currentPosition) {
            editor.putInt(positionName + "_maxSeen", maxSeen)
            Log.d(TAG, "savePos max time $maxSeen")
        } else {
            editor.putInt(positionName + "_maxSeen", player!!.currentPosition.toInt())
            Log.d(TAG, "savePos max time " + player!!.currentPosition)
        }
        editor.commit()
    }

    /**
     * Returns 0 before initialise or when nothing has been recorded.
     */
    private fun getMaxSeen(): Int {
        if (positionName != null) {
            val maxSeen = sharedPref.getInt(positionName + "_maxSeen", 0)
            Log.d(TAG, "MaxSeen: $maxSeen")
            return maxSeen
        }
        return 0
    }

    /**
     * Falls back to the saved position when the player reports 0, then caps at the credits point.
     * For example, creditsTime 0 with duration 600000 caps at 590000, so reported positions never
     * pass the credits.
     */
    private fun getCurrentCappedPosition(): Int {
        if (player == null) {
            return 0
        }

        var currentPosition = player?.currentPosition?.toInt() ?: 0
        if (currentPosition == 0) {
            currentPosition = getSavedPosition()
        }

        // creditsTime is in seconds, and 0 means none; the duration fallback is 10 s before the
        // end.
        val videoDuration = currentStory?.let { it.video!!.creditsTime.toInt() } ?: 0
        val duration = if (videoDuration == 0) ((player?.duration?.toInt() ?: 0) - 10000) else (videoDuration * 1000)

        return if (currentPosition > duration) duration else currentPosition
    }

    /**
     * Reads the plain resume key, never the timer copy.
     */
    private fun getSavedPosition(): Int {
        if (positionName == null) {
            return 0
        }

        val posKey = positionName
        val maxSeen = sharedPref.getInt(posKey, 0)
        Log.d(TAG, "get savePos: $maxSeen")
        return maxSeen
    }

    /**
     * Clears the stored view events for the story only once credits were reached; otherwise they
     * are kept.
     */
    fun clearOnDestroy() {
        if (isCreditsReached) {
            currentStory?.uid?.let {
                analytics.clearVideoViewEventsForStory(it)
            }
        }
    }

    private fun getOrientation() =
        if (isLandscape()) {
            Orientation.LANDSCAPE
        } else {
            Orientation.PORTRAIT
        }

    /**
     * Landscape means the display is rotated 90 or 270 degrees from its natural orientation,
     * judged by rotation rather than by width against height.
     */
    private fun isLandscape(): Boolean =
        getDisplayRotation() == Surface.ROTATION_90 || getDisplayRotation() == Surface.ROTATION_270

    private fun getDisplayRotation(): Int =
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation

    /**
     * Leaves only the error overlay, the close button and the panel in view. It replaces the touch
     * listener with one that swallows events, so taps no longer reach the gesture detector until
     * showStoryUnlocked.
     */
    private fun showContentRestrictionError() {
        btnClose.show()
        btnCredits.hide()
        videoTitle.hide()
        videoPlayPauseButton.hide()
        rewindBtn.hide()
        forwardBtn.hide()
        videoFullScreen.hide()
        seekBar.hide()
        videoStartTime.hide()
        videoEndTime.hide()

        errorOverlay.apply {
            show()
            bringToFront()
        }

        videoPanelBar.apply {
            show()
            bringToFront()
        }

        setOnTouchListener { _, _ -> true }
    }

    /**
     * Shows the playback controls again and wires rewind and forward regardless of the
     * pay-per-view check in initialiseUI. It then restores gesture handling and resumes from the
     * plain saved position.
     */
    fun showStoryUnlocked() {
        videoPlayPauseButton.show()
        rewindBtn.show()
        forwardBtn.show()
        enableRewindAndForward()
        videoFullScreen.show()
        seekBar.show()
        videoStartTime.show()
        videoEndTime.show()

        listener?.forwardIntent(HideNavigation)

        setExitButton()

        setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        resumePlay()
    }

    private fun resumeVideoAfterAds() {
    }

    fun skipAds() {
    }
}
