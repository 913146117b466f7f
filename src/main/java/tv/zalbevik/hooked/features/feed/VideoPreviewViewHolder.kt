/*
 * Shows one feed story as an inline video preview. bind fills the static views: aspect ratio,
 * text, cover, logo and watch-later state. launchPreview later attaches a shared ExoPlayer, builds
 * a clipped DRM media source, and then shows the end overlay, starts paused, or starts after an
 * optional hover delay. When the clipped source ends, a player listener calls showPreviewEnd,
 * whose buttons pass the story and a position to the select callback. Handlers carry the delayed
 * start, progress polling and the delayed pause overlay, and unBindPlayer undoes launchPreview by
 * removing the listener, stopping the player, cancelling queued work and resetting the views.
 */
package tv.zalbevik.hooked.features.feed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.GestureDetectorCompat
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.mux.stats.sdk.core.model.CustomerPlayerData
import com.mux.stats.sdk.core.model.CustomerVideoData
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer
import kotlinx.android.synthetic.main.item_video_preview.view.*
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.StoryType
import tv.zalbevik.hooked.core.common.HookedMediaDrmCallback
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.invisible
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.models.Video
import kotlin.math.min

class VideoPreviewViewHolder(itemView: View) : PreviewViewHolder(itemView), KoinComponent {
    private val TAG = javaClass.simpleName

    /**
     * A factor of 1000 that turns seconds into milliseconds for previewEnd. getVideoSource applies
     * it once more, or twice to startTime, to reach the microseconds that ClippingMediaSource
     * takes.
     */
    private val MILLISECOND = 1000L

    private val analytics: Analytics by inject()

    private val preferences: SharedPreferences by inject()

    /**
     * Set by play. The polling Runnable reposts itself only through this field, so setting it to
     * null in pause or unBindPlayer ends the loop after at most one more tick.
     */
    private var progressHandler: Handler? = null

    /**
     * Holds the delayed start posted by launchPreview so that unBindPlayer can cancel it before it
     * plays a player that has been detached.
     */
    private var hoverHandler: Handler? = null

    /**
     * Created on the first pause with isOpeningStory and reused after that; unBindPlayer clears
     * its queued overlay callbacks.
     */
    private var pauseHandler: Handler? = null

    /**
     * Set by bind. While it is null, launchPreview only hides the loading view.
     */
    private var story: NewStory? = null

    /**
     * Built anew in each launchPreview. unBindPlayer dereferences it with !!, so launchPreview
     * must run before unBindPlayer.
     */
    private var playerListener: Player.EventListener? = null

    override fun bind(story: NewStory, select: (NewStory) -> Unit, watchLater: (Int, NewStory, Boolean) -> Unit) {
        this.story = story
        itemView.apply {

            // Picks the preview shape from the video's ratio. Below 1.5 (say 1.0) the player and
            // dark layer become square; otherwise (say 1.78) they become 16:9. A story without a
            // video keeps whatever ratio the layout already has.
            story.video?.let { video ->
                if (video.ratio < 1.5) {
                    ConstraintSet().apply {
                        clone(previewLayout)
                        setDimensionRatio(previewView.id, "1:1")
                        setDimensionRatio(darkLayer.id, "1:1")
                        applyTo(previewLayout)
                    }
                } else {
                    ConstraintSet().apply {
                        clone(previewLayout)
                        setDimensionRatio(previewView.id, "16:9")
                        setDimensionRatio(darkLayer.id, "16:9")
                        applyTo(previewLayout)
                    }
                }
            }

            // The surface is cleared when the player is reset, so a recycled holder does not keep
            // showing a frame from the previous story.
            previewView.setKeepContentOnPlayerReset(false)

            title.text = story.seriesTitle

            description.text = story.description

            // Uses the video's cover URL and falls back to the story's cover image.
            Glide.with(this)
                .load(story.video?.coverURL ?: story.coverImageUrl)
                .into(cover)

            fullImg.setOnClickListener { select(story) }

            Glide.with(context).load(story.logoUrl).into(logo)

            // The saved flag comes from the "hooked" preferences under uid + "_saved". The click
            // listener below captures the value read here, and showSaved and showUnSaved later
            // replace that listener with the new flag.
            val watchLaterSaved = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
                .getBoolean(story.uid + "_saved", false)

            watchLaterImg.setImageResource(
                if (watchLaterSaved) R.drawable.saved_icon else R.drawable.watch_later)

            watchLaterImg.setOnClickListener {
                // adapterPosition is read at click time, not at bind time.
                watchLater(adapterPosition, story, watchLaterSaved)
            }

            fullImg.setImageResource(R.drawable.fullscreen_icon)

            fullImgTxt.setText(R.string.full_screen)

            fullImgTxt.setPadding(0, 0, 0, 0)

            // The episode line appears only for multi-episode stories; for example, index 2 of 5
            // reads "Episode 2 of 5", and a count of 0 or 1 hides the line.
            if (story.episodeCount > 1) {
                episodes.show()
                episodes.text = "Episode ${story.episodeIndex} of ${story.episodeCount}"
            } else {
                episodes.hide()
            }

        }
    }

    /**
     * Attaches the player, prepares the clipped source, and then chooses between the end overlay,
     * a paused start, a delayed start or an immediate start from fromPosition, paused and the
     * hover delay. The touch listener consumes every event for the gesture detector, and single
     * taps call performClick, hence the suppressed lint warning.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun launchPreview(
        player: ExoPlayer,
        paused: Boolean,
        fromPosition: Long?,
        select: (NewStory, Long) -> Unit,
        audioClick: () -> Unit) {
        itemView?.apply {

            videoLoading.hide()
            story?.let { story ->
                Log.d(TAG, "launchPreview for ${story.seriesTitle} from $fromPosition pause: $paused")
                darkLayer.invisible()
                previewOverlay.invisible()
                previewView.player = player
                // The trailer branch yields 30000. Otherwise the preview ends five seconds
                // before the first paywall time, capped at 30, then turned into milliseconds:
                // paywall [20] gives 15000, [60] gives min(55, 30) = 30000, and a null or empty
                // list gives 30000.
                val previewEnd = if (story.trailer?.availableVideoUrl != null) 30L * MILLISECOND
                else min(story.video!!.paywallTimes?.takeIf { it.isNotEmpty() }?.get(0)?.minus(5) ?: 30, 30) * MILLISECOND
                // A trailer URL takes precedence over the main video. The trailer is clipped from
                // its start time to the end of its source, not at previewEnd.
                val source: MediaSource = if (story.trailer?.availableVideoUrl != null) {
                    getVideoSource(true, story.trailer!!, previewEnd, itemView.context)
                } else getVideoSource(false, story.video!!, previewEnd, itemView.context)

                // Only when the config flag is set, Mux stats are attached to the same player
                // along with the screen size. The cast requires the item view's context to be an
                // Activity.
                if (ConfigHelper.sendVideoDataToMux) {

                    // Setup customer data
                    val playerData = CustomerPlayerData()
                    playerData.environmentKey = "YOUR_MUX_ENV_KEY"
                    val videoData = CustomerVideoData()
                    videoData.videoTitle = "Preview - ${story.seriesTitle}"

                    val muxStats = MuxStatsExoPlayer(
                        itemView.context,
                        player,
                        "preview_player",
                        playerData,
                        videoData
                    )

                    // Provide the screen size
                    val size = Point()
                    (itemView.context as Activity).windowManager.defaultDisplay.getSize(size)
                    muxStats.setScreenSize(size.x, size.y)

                    muxStats.setPlayerView(previewView.videoSurfaceView)

                }

                // Loads the new source into the shared player; whether it plays is decided by the
                // branches below.
                player.prepare(source)

                // The player is shared between previews, so the icon is synced to its current
                // volume.
                setAudioIcon(player)

                val gestureDetector =
                    GestureDetectorCompat(itemView.context, object : GestureDetector.SimpleOnGestureListener() {
                        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                            playPauseTap(player)
                            // Keeps click semantics and accessibility events for the view, since
                            // the touch listener consumes the raw events.
                            itemView.performClick()
                            return true
                        }
                    })

                previewView.setOnTouchListener { _, event ->
                    gestureDetector.onTouchEvent(event)
                    true
                }
                playBtn.setOnClickListener {
                    player.play()
                }
                peviewAudioBtn.setOnClickListener {
                    // Toggles the volume and icon here first, then notifies the outer callback.
                    audioClick(player)
                    audioClick()
                }
                // A resume position at or past the cut goes straight to the end overlay without
                // seeking; for example, 15000 with previewEnd 15000 does this.
                if (fromPosition != null && fromPosition >= previewEnd) {
                    cover.show()
                    showPreviewEnd(story, player, select)
                } else {
                    hidePreviewEnd(player)
                    fromPosition?.let { pos -> player.seekTo(pos) }
                    if (paused) {
                        player.pause()
                        cover.show()
                    } else {
                        // With a positive hover delay, playback starts only after that many
                        // milliseconds. The handler is kept so that unBindPlayer can cancel the
                        // start.
                        if (ConfigHelper.thumbnailHoverMs > 0) {
                            val handler = Handler()
                            handler.postDelayed({
                                player.play()
                            }, ConfigHelper.thumbnailHoverMs)
                            hoverHandler = handler
                        } else {
                            player.play()
                        }
                    }

                }

                this@VideoPreviewViewHolder.playerListener = object : Player.EventListener {

                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        when (playbackState) {
                            // The cover and spinner are hidden only once frames are ready and
                            // playback is requested, so a paused, prepared preview keeps its
                            // cover.
                            Player.STATE_READY -> {
                                if (playWhenReady) {
                                    cover.hide()
                                    videoLoading.hide()
                                    Log.d(TAG, "listener: $playWhenReady  state: READY")
                                }
                            }
                            // Reached when the clipped source ends, that is, at previewEnd for a
                            // main video or at the end of the source for a trailer.
                            Player.STATE_ENDED -> {
                                Log.d(TAG, "playwhenready: $playWhenReady  state: ENDED")
                                showPreviewEnd(story, player, select)
                            }
                        }
                    }
                }
                // Registered on the shared player; unBindPlayer removes this same instance.
                playerListener?.let {
                    player.addListener(it)
                }
            }
        }
    }

    /**
     * Both the play button and the cover open full screen, replacing the plain play listener. A
     * trailer passes 0, while a main video passes player.duration, which for the clipped source is
     * no more than previewEnd; for example, paywall [20] gives about 15000.
     */
    fun showPreviewEnd(story: NewStory, player: ExoPlayer, select: (NewStory, Long) -> Unit) {
        itemView.apply {
            cover.show()
            previewOverlay.show()
            continueWatching.show()
            playBtn.show()
            playBtn.setOnClickListener {
                analytics.trackForceFullScreen(story.uid, StoryType.VIDEO)
                select(story, if (story.trailer?.availableVideoUrl != null) 0L else player.duration)
            }
            cover.setOnClickListener {
                analytics.trackForceFullScreen(story.uid, StoryType.VIDEO)
                select(story, if (story.trailer?.availableVideoUrl != null) 0L else player.duration)
            }
        }
    }

    /**
     * Reverses showPreviewEnd and restores the play button to plain play. The cover stays visible
     * until the STATE_READY listener hides it.
     */
    private fun hidePreviewEnd(player: ExoPlayer) {
        itemView.apply {
            cover.show()
            previewOverlay.hide()
            continueWatching.hide()
            playBtn.hide()
            playBtn.setOnClickListener {
                player.play()
            }
        }
    }

    /**
     * Re-registers the click with true so that the next tap reports the story as already saved.
     */
    override fun showSaved(story: NewStory, watchLater: (Int, NewStory, Boolean) -> Unit) {
        itemView.watchLaterImg.setImageResource(R.drawable.saved_icon)
        itemView.watchLaterImg.setOnClickListener {
            watchLater(adapterPosition, story, true)
        }
    }

    /**
     * Re-registers the click with false so that the next tap reports the story as not saved.
     */
    override fun showUnSaved(story: NewStory, watchLater: (Int, NewStory, Boolean) -> Unit) {
        itemView.watchLaterImg.setImageResource(R.drawable.watch_later)
        itemView.watchLaterImg.setOnClickListener {
            watchLater(adapterPosition, story, false)
        }
    }

    /**
     * Returns early when playback has ended, so the end overlay set by showPreviewEnd is not
     * covered by the pause overlay. Does nothing if no player is attached.
     */
    fun pause(isOpeningStory: Boolean = false) {
        itemView.previewView.player?.let {
            if (it.playbackState == Player.STATE_ENDED) return
        }
        itemView.previewView.player?.let {
            pause(it, isOpeningStory)
        }
    }

    fun showUnmutedBtn() {
        itemView.peviewAudioBtn.setImageResource(R.drawable.preview_unmuted)
    }

    /**
     * Only a volume of exactly 0f counts as muted. Without an audio component, the icon is left
     * unchanged.
     */
    fun setAudioIcon(player: ExoPlayer) {
        player.audioComponent?.let { audio ->
            if (audio.volume == 0f) {
                itemView.peviewAudioBtn.setImageResource(R.drawable.preview_muted)
            } else {
                itemView.peviewAudioBtn.setImageResource(R.drawable.preview_unmuted)
            }
        }
    }

    /**
     * Flips between the muted and unmuted states based on the current volume.
     */
    fun audioClick(player: ExoPlayer) {
        player.audioComponent?.let { audio ->
            if (audio.volume == 0f) {
                unmute(player)
            } else {
                mute(player)
            }
        }
    }

    /**
     * Uses playWhenReady rather than actual playback, so a buffering player counts as playing and
     * a tap pauses it.
     */
    fun playPauseTap(player: Player) {
        if (player.playWhenReady) {
            player.pause()
        } else {
            player.play()
        }
    }

    /**
     * Sets full volume. The icon updates even when the player has no audio component.
     */
    fun unmute(player: ExoPlayer) {
        player.audioComponent?.let { audio ->
            audio.volume = 1f
        }
        itemView.peviewAudioBtn.setImageResource(R.drawable.preview_unmuted)
    }

    fun mute(player: ExoPlayer) {
        player.audioComponent?.let { audio ->
            audio.volume = 0f
        }
        itemView.peviewAudioBtn.setImageResource(R.drawable.preview_muted)
    }

    /**
     * Shows the progress bar and spinner and starts polling every 200 ms. It also requests
     * playback, keeps the screen on, and records a preview start when a story is bound.
     */
    fun play(player: Player) {
        itemView.apply {
            keepScreenOn = true
            playBtn.hide()
            previewOverlay.hide()
            continueWatching.hide()
            previewProgress.show()
            videoLoading.show()
            Log.d(TAG, "Player PLAY")
            val handler = Handler()
            progressHandler = handler
            handler.postDelayed(
                object : Runnable {
                    override fun run() {
                        // The bar's range is the player's duration in milliseconds, refreshed on
                        // each tick along with the position.
                        previewProgress.max = player.duration.toInt()
                        previewProgress.progress = player.currentPosition.toInt()
                        progressHandler?.postDelayed(this, 200)
                    }
                },
                200
            )

            player.playWhenReady = true
            isPaused = false
            story?.uid?.let { uid ->
                analytics.trackPreviewStarted(uid, StoryType.VIDEO)
            }
        }
    }

    /**
     * Stops playback but hides the cover, so the paused frame stays visible. When opening a story,
     * the play button and overlay appear after 900 ms instead of at once.
     */
    fun pause(player: Player, isOpeningStory: Boolean = false) {
        player.playWhenReady = false
        itemView.apply {
            cover.hide()
            videoLoading.hide()
            if (isOpeningStory) {
                val handler = pauseHandler ?: Handler().also { pauseHandler = it }
                handler.postDelayed({
                    playBtn.show()
                    previewOverlay.show()
                }, 900)
            } else {
                playBtn.show()
                previewOverlay.show()
            }
            keepScreenOn = false
            // Ends the progress polling loop started in play.
            progressHandler = null
            isPaused = true
        }
    }

    fun unBindPlayer() {
        Log.d(TAG, "unBindPlayer for ${story?.seriesTitle}")
        itemView?.apply {
            // Pauses before detaching so that the player's playback request and this holder's
            // paused state are set first.
            pause()
            // The listener is removed before stop, so the state change caused by stopping does not
            // reach this holder's views.
            previewView.player?.removeListener(playerListener!!)
            // Resets the player, dropping the media and position before the next preview prepares
            // it.
            previewView.player?.stop(true)
            previewView.player = null
            darkLayer.show()
            previewOverlay.show()
            cover.show()
            previewView.setOnTouchListener(null)
            playBtn.hide()
            continueWatching.hide()
            previewOverlay.hide()
            previewProgress.max = 0
            previewProgress.progress = 0
            previewProgress.hide()
            progressHandler = null
            // Cancels a pending hover start so that it cannot play after unbinding.
            hoverHandler?.removeCallbacksAndMessages(null)
            hoverHandler = null
            pauseHandler?.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Builds a DASH, HLS or progressive source, each with a Widevine session manager. License
     * requests go through HookedMediaDrmCallback with the video id and the stored sessionToken.
     * The result is wrapped in a ClippingMediaSource.
     */
    private fun getVideoSource(trailer: Boolean, video: Video, endPosition: Long, context: Context): MediaSource {
        val videoUrl = video.availableVideoUrl
        Log.d("VideoUrl", "use $videoUrl")
        val uri = Uri.parse(videoUrl)
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(
            Util.getUserAgent(context, "hooked")
        )
        Log.d("VideoUrl", "videoId ${video.id}")

        val drmCallback = HookedMediaDrmCallback("", httpDataSourceFactory, video.id, preferences.getString("sessionToken", null))

        // setPlayClearSamplesWithoutKeys lets unencrypted samples play before the license keys
        // arrive.
        val drmSessionManager =
            DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(
                C.WIDEVINE_UUID,
                FrameworkMediaDrm.DEFAULT_PROVIDER
            ).setPlayClearSamplesWithoutKeys(true)
                .build(drmCallback)

        // The type is inferred from the URI. For example, a .mpd path gives DASH and a .m3u8 path
        // gives HLS, and anything unrecognised falls back to progressive.
        val mediaSource = when (Util.inferContentType(uri)) {
            C.TYPE_DASH ->
                DashMediaSource.Factory(httpDataSourceFactory)
                    .setDrmSessionManager(drmSessionManager)
                    .createMediaSource(uri)
            C.TYPE_HLS ->
                HlsMediaSource.Factory(httpDataSourceFactory)
                    .setDrmSessionManager(drmSessionManager)
                    .createMediaSource(uri)
            else -> {
                ProgressiveMediaSource.Factory(httpDataSourceFactory)
                    .setDrmSessionManager(drmSessionManager)
                    .createMediaSource(uri)
            }
        }

        // A trailer treats startTime as seconds and skips that much. For example, 12 becomes 12 ×
        // 1000 × 1000 = 12,000,000 µs, and the clip runs to the end of the source.
        if (trailer) {
            Log.d("VideoPlayer", "starttime : ${video.startTime} ${video.availableVideoUrl}")
            return ClippingMediaSource(mediaSource,
                (video.startTime)*MILLISECOND*MILLISECOND, C.TIME_END_OF_SOURCE)
        }
        // A main video plays from 0 up to endPosition, converted from milliseconds to
        // microseconds; for example, 15000 ms becomes 15,000,000 µs.
        return ClippingMediaSource(mediaSource, 0, endPosition*MILLISECOND)
    }
}
