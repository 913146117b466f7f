/*
 * Drives one feed row that previews a text story: bind fills in the title, author, cover and saved
 * state, setUpPreview lays out the messages, and launchPreview or playAudio starts reading them,
 * either silently or in step with an ExoPlayer audio track. A preview started at message 20 or
 * later skips straight to the end overlay. Each start path installs its own tap and play-button
 * listeners, so the listener that is live depends on which method ran last. The isPaused flag is
 * set by start, pause, showDownload and the launch methods, and every tap listener reads it to
 * choose between resuming and pausing.
 */
package tv.zalbevik.hooked.features.feed

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solbemex.storystylesheet.StoryStylesheet

import kotlinx.android.synthetic.main.item_text_preview.view.*

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.StoryType
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.invisible
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.models.Message

class TextPreviewViewHolder(itemView: View) : PreviewViewHolder(itemView), KoinComponent {
    private val TAG = javaClass.simpleName
    private val analytics: Analytics by inject()
    /**
     * The watch-later click reports the isSaved value read here at bind time. showSaved and
     * showUnSaved later replace the listener, so that it reports the current state.
     */
    override fun bind(
        story: NewStory,
        select: (NewStory) -> Unit,
        watchLater: (Int, NewStory, Boolean) -> Unit
    ) {
        with(itemView) {
            title.text = story.seriesTitle
            author.text = story.author.fullName
            spinner.hide()

            // The saved flag lives in the "hooked" preferences under the story uid plus "_saved",
            // and it defaults to false when the key is missing.
            val isSaved = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
                    .getBoolean(story.uid + "_saved", false)
            if (isSaved)
                watchLaterImg.setImageResource(R.drawable.saved_icon)
            else
                watchLaterImg.setImageResource(R.drawable.watch_later)
            watchLaterImg.setOnClickListener { watchLater(adapterPosition, story, isSaved) }

            Glide.with(this)
                    .load(story.coverImageUrl)
                    .into(cover)
        }
    }

    fun showLoading() {
        itemView.spinner.show()
    }

    /**
     * Must run before launchPreview or playAudio, because it gives textPreview the row width,
     * messages and stylesheet it reads from. A null fromMessage starts at message 1.
     */
    fun setUpPreview(
        story: NewStory,
        messages: List<Message>,
        stylesheet: StoryStylesheet,
        fromMessage: Int?,
        select: (NewStory, Int) -> Unit,
        audioClick: (NewStory, Int, Int) -> Unit
    ) {
        with(itemView) {
            darkLayer.invisible()
            spinner.hide()

            textPreview.setUpPreview(width, story, messages, stylesheet, fromMessage ?: 1)
            // The message number comes from messagesCount at tap time, not at setup, so full
            // screen opens wherever reading has reached.
            fullImg.setOnClickListener {
                val messageNumber = textPreview.messagesCount

                analytics.trackForceFullScreen(story.uid, StoryType.TEXT, message = messageNumber)
                select(story, messageNumber)
            }

            // The audio button shows only when the story has a non-blank sound URL. It always
            // starts with the muted icon, because audio begins only through audioClick.
            if (story.audio?.soundFileUrl.isNullOrBlank()) {
                textPreview.peviewAudioBtn.hide()
            } else {
                textPreview.peviewAudioBtn.show()
                peviewAudioBtn.setImageResource(R.drawable.preview_muted)
            }

            textPreview.peviewAudioBtn.setOnClickListener {
                audioClick(story, adapterPosition, textPreview.messagesCount)
            }
        }
    }

    /**
     * Any listener set by showPreviewEnd or hidePreviewEnd on playBtn is replaced further down, so
     * playBtn always calls start once this returns.
     */
    fun launchPreview(
        story: NewStory,
        fromMessage: Int?,
        paused: Boolean,
        select: (NewStory, Int) -> Unit,
        audioClick: (NewStory, Int, Int) -> Unit
    ) {
        if (itemView != null) {
            Log.d(TAG, "text launchPreview for ${story.seriesTitle}")

            hideDownload()

            // Passed to textPreview as its end callback, so the end overlay appears when reading
            // runs out.
            val showEnd = {
                showPreviewEnd(story, select)
            }

            // For example, fromMessage 20 shows the end overlay at once, while 19 or null (read as
            // 1) goes on to read or pause.
            if (fromMessage != null && fromMessage >= 20) {
                showPreviewEnd(story, select)
            } else {
                hidePreviewEnd(story, select)

                if (paused) {
                    pause()
                } else {
                    with(itemView) {
                        textPreview.readStory(story, fromMessage ?: 1, showEnd)
                    }
                    isPaused = false
                    analytics.trackPreviewStarted(story.uid, StoryType.TEXT)
                }
            }

            itemView.textPreview.setPreviewClickListener {
                if (isPaused) {
                    start(story, select, showEnd)
                } else {
                    pause()
                }
            }
            itemView.playBtn.setOnClickListener {
                start(story, select, showEnd)
            }
        }
    }

    /**
     * If hasChangedPreview is true, the download text is hidden and nothing else happens.
     * Otherwise the source is rebuilt and prepared on every call, so resuming from pause also goes
     * through here with the current messagesCount.
     */
    fun playAudio(
        player: ExoPlayer,
        story: NewStory,
        currentMessage: Int,
        hasChangedPreview: Boolean,
        onPreviewEnd: (NewStory, Int) -> Unit
    ) {
        Log.d("MVI", "playAudio")
        with(itemView) {
            hideDownload()
            if (!hasChangedPreview) {
                if (currentMessage >= 20) {
                    showPreviewEnd(story, onPreviewEnd)
                } else {
                    isPaused = false
                    // The seek index is one less than the message number, so message 5 seeks to
                    // the position for index 4.
                    val playPosition = story.getSeekTo(currentMessage - 1)
                    story.getAudioFilePath(context)

                    val uri = Uri.parse(story.getAudioFilePath(context))

                    // The media source reads the local audio file path, parsed as a URI. Preparing
                    // it resets the player before the seek, which is why seekTo comes after
                    // prepare.
                    val dataSourceFactory = DefaultDataSourceFactory(
                        itemView.context,
                        Util.getUserAgent(itemView.context, "hooked")
                    )

                    val audioSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri)

                    player.prepare(audioSource)
                    player.seekTo(playPosition)
                    player.play()
                    player.unmute()
                    player.setAudioIcon()

                    // textPreview advances the messages in step with this player and calls the
                    // lambda when reading ends, which switches the row to the end overlay.
                    textPreview.launchAutoReadForAudio(
                        story,
                        currentMessage,
                        player
                    ) { st, _ ->
                        showPreviewEnd(st, onPreviewEnd)
                    }
                    // Pauses the audio before handing over to full screen, so it does not keep
                    // playing behind the opened story.
                    fullImg.setOnClickListener {
                        val messageNumber = textPreview.messagesCount
                        analytics.trackForceFullScreen(
                            story.uid,
                            StoryType.TEXT,
                            message = messageNumber
                        )
                        player.pause()
                        onPreviewEnd(story, messageNumber)
                    }

                    // A tap while paused goes back through playAudio from the current message, so
                    // text and audio stay aligned. A tap while playing pauses both.
                    itemView.textPreview.setPreviewClickListener {
                        if (isPaused) {
                            playAudio(
                                player,
                                story,
                                textPreview.messagesCount,
                                false,
                                onPreviewEnd
                            )
                        } else {
                            pause(player)
                        }
                    }
                    itemView.playBtn.setOnClickListener {
                        playAudio(
                            player,
                            story,
                            textPreview.messagesCount,
                            false,
                            onPreviewEnd
                        )
                    }

                    isPaused = false
                    playBtn.hide()
                    previewOverlay.hide()
                    Log.d("MVI", "playAudio with filepath")
                }
            }
        }
    }

    /**
     * Both the play button and the overlay open the full story from the current message. The
     * tracking call here carries no message number.
     */
    private fun showPreviewEnd(story: NewStory, select: (NewStory, Int) -> Unit) {
        with(itemView) {
            previewOverlay.show()
            continueReading.show()
            playBtn.show()

            val openStory = {
                analytics.trackForceFullScreen(story.uid, StoryType.TEXT)
                select(story, textPreview.messagesCount)
            }
            playBtn.setOnClickListener {
                openStory()
            }
            previewOverlay.setOnClickListener {
                openStory()
            }
        }
    }

    /**
     * Also hides the cover so the text preview is visible. The playBtn listener set here is
     * overwritten when launchPreview goes on to set its own.
     */
    private fun hidePreviewEnd(story: NewStory, select: (NewStory, Int) -> Unit) {
        with(itemView) {
            previewOverlay.hide()
            continueReading.hide()
            cover.hide()
            playBtn.hide()
            playBtn.setOnClickListener {
                select(story, textPreview.messagesCount)
            }
        }
    }

    override fun showSaved(story: NewStory, watchLater: (Int, NewStory, Boolean) -> Unit) {
        itemView.watchLaterImg.setImageResource(R.drawable.saved_icon)
        itemView.watchLaterImg.setOnClickListener { watchLater(adapterPosition, story, true) }
    }

    override fun showUnSaved(story: NewStory, watchLater: (Int, NewStory, Boolean) -> Unit) {
        itemView.watchLaterImg.setImageResource(R.drawable.watch_later)
        itemView.watchLaterImg.setOnClickListener { watchLater(adapterPosition, story, false) }
    }

    /**
     * Stops the text and marks the row paused. The audio icon switches to unmuted while the
     * download text is showing.
     */
    fun showDownload() {
        with(itemView) {
            textPreview.stopPreview()
            isPaused = true
            peviewAudioBtn.setImageResource(R.drawable.preview_unmuted)
            textPreview.downloadTxt.show()
        }
    }

    /**
     * Pauses and mutes the player, then lets the text carry on alone from messageNumber. The
     * listeners it installs are the silent ones used by launchPreview.
     */
    fun resumeTextWithoutAudio(
        player: ExoPlayer,
        story: NewStory,
        messageNumber: Int,
        openstory: (NewStory, Int) -> Unit
    ) {
        player.pause()
        player.mute()
        player.setAudioIcon()
        isPaused = false
        with(itemView) {
            playBtn.hide()
            previewOverlay.hide()
            cover.hide()

            val showEnd = {
                showPreviewEnd(story, openstory)
            }
            itemView.textPreview.setPreviewClickListener {
                if (isPaused) {
                    start(story, openstory, showEnd)
                } else {
                    pause()
                }
            }
            itemView.playBtn.setOnClickListener {
                start(story, openstory, showEnd)
            }

            textPreview.resumeTextWithoutAudio(story, messageNumber, showEnd)
        }
    }

    private fun hideDownload() {
        itemView.textPreview.downloadTxt.hide()
    }

    val messageCount: Int
        get() = itemView.textPreview.messagesCount

    /**
     * Resumes reading from messagesCount, the message reached so far, rather than from the first
     * message.
     */
    private fun start(story: NewStory, select: (NewStory, Int) -> Unit, onPreviewEnd: () -> Unit) {
        itemView.textPreview.readStory(
            story,
            itemView.textPreview.messagesCount,
            onPreviewEnd
        )
        itemView.playBtn.hide()
        itemView.previewOverlay.hide()
        itemView.cover.hide()
        isPaused = false

        analytics.trackPreviewStarted(story.uid, StoryType.TEXT)
    }

    /**
     * With no player, only the text stops. The play button and overlay are shown so the user can
     * resume.
     */
    fun pause(player: ExoPlayer? = null) {
        player?.pause()
        itemView.textPreview.stopPreview()
        itemView.playBtn.show()
        itemView.previewOverlay.show()
        isPaused = true
    }

    /**
     * Unlike pause, this leaves isPaused unchanged and shows the dark layer that setUpPreview
     * hides.
     */
    fun stopPreview() {
        Log.d(TAG, "text stopPreview")
        with(itemView) {
            textPreview.stopPreview()
            darkLayer.show()
            itemView.playBtn.hide()
            itemView.previewOverlay.hide()
            itemView.cover.hide()
        }
    }

    /**
     * A volume of exactly 0 shows the muted icon. If the player has no audio component, the icon
     * stays as it was.
     */
    fun ExoPlayer.setAudioIcon() {
        this.audioComponent?.let {
            if (it.volume == 0f) {
                itemView.peviewAudioBtn.setImageResource(R.drawable.preview_muted)
            } else {
                itemView.peviewAudioBtn.setImageResource(R.drawable.preview_unmuted)
            }
        }
    }

    /**
     * Setting playWhenReady starts playback as soon as the player has buffered enough, or resumes
     * it if it was paused.
     */
    fun Player.play() {
        playWhenReady = true
    }

    fun Player.pause() {
        playWhenReady = false
    }

    /**
     * Volume is set through the audio component, so when that component is null only the icon
     * changes.
     */
    fun ExoPlayer.unmute() {
        this.audioComponent?.volume = 1f
        itemView.peviewAudioBtn.setImageResource(R.drawable.preview_unmuted)
    }

    fun ExoPlayer.mute() {
        this.audioComponent?.volume = 0f
        itemView.peviewAudioBtn.setImageResource(R.drawable.preview_muted)
    }
}
