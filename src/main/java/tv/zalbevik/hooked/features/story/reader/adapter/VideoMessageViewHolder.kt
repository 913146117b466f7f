/*
 * Shows an inline video message. Each holder builds one ExoPlayer when it is constructed and
 * reuses it for every bind. The bind method sizes the video and layout from
 * message.mediaSizeThatFits, prepares a progressive source from message.videoUrl, attaches the
 * player, and plays or pauses according to message.isPlaying. The holder listens to its own
 * player, so buffering shows a progress bar and the end of playback clears isPlaying.
 * stopVideoMessage stops and releases the player, and it requires bind to have run first.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solbemex.storystylesheet.StoryStylesheet
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Character
import tv.zalbevik.hooked.models.Message

class VideoMessageViewHolder(itemView: View) : MessageViewHolder(itemView),
    Player.EventListener {

    /**
     * bind sets this, and stopVideoMessage and the STATE_ENDED branch read it. Reading it before
     * the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var message: Message
    private val player: ExoPlayer = SimpleExoPlayer.Builder(itemView.context).build()

    override val messageLayout: ConstraintLayout
        get() = itemView.findViewById(R.id.messageLayout)

    override val messageFrame: ConstraintLayout
        get() = itemView.findViewById(R.id.messageFrame)

    /**
     * The inner name, border and line views are null for video rows; the sender name appears only
     * through personNameOutside.
     */
    override val personName: Nothing?
        get() = null

    override val personNameOutside: TextView?
        get() = itemView.findViewById(R.id.personNameOutside)

    override val borderView: Nothing?
        get() = null

    override val dzumaLine: Nothing?
        get() = null

    override val typingView: Nothing?
        get() = null

    override val messageText: Nothing?
        get() = null

    override fun bind(
        parentWidth: Int,
        story: NewStory,
        message: Message,
        sender: Character?,
        stylesheet: StoryStylesheet,
        isMainCharacter: Boolean
    ) {
        super.bind(
            parentWidth = parentWidth,
            story = story,
            message = message,
            sender = sender,
            stylesheet = stylesheet,
            isMainCharacter = isMainCharacter
        )

        this.message = message

        // The offset adds room for the sender name above the video. For a fitted height of 300
        // with a sender, messageLayout becomes 320 and the video stays 300; without a sender, both
        // are 300.
        val layoutParamDifference: Int

        // The returned map may lack either key. A missing key, or a null value, leaves the
        // previous layout param in place, which matters because holders are recycled.
        val mediaSize =
            message.mediaSizeThatFits(message.getMaxImageWidth(itemView.context))

        if (sender == null) {
            layoutParamDifference = 0
            itemView.findViewById<TextView>(R.id.personNameOutside).hide()
        } else {
            layoutParamDifference = 20
            itemView.findViewById<TextView>(R.id.personNameOutside).show()
            itemView.findViewById<TextView>(R.id.personNameOutside).text = sender.name
        }

        if (mediaSize.containsKey("height")) {
            mediaSize["height"]?.let {
                itemView.findViewById<ConstraintLayout>(R.id.messageLayout).layoutParams.height =
                    layoutParamDifference + it
                itemView.findViewById<PlayerView>(R.id.videoView).layoutParams.height = it
            }
        }

        if (mediaSize.containsKey("width")) {
            mediaSize["width"]?.let {
                itemView.findViewById<PlayerView>(R.id.videoView).layoutParams.width = it
            }
        }

        // The user agent string is built from the context and the "hooked" application name.
        val dataSourceFactory = DefaultDataSourceFactory(
            itemView.context,
            Util.getUserAgent(itemView.context, "hooked")
        )
        val videoUri = Uri.parse(message.videoUrl)
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(videoUri)
        // A new media source is prepared on every bind, replacing the video of any earlier message
        // shown by this holder.
        player.prepare(videoSource)
        // Registering this holder as the listener routes state changes to onPlayerStateChanged
        // below.
        player.addListener(this)

        itemView.findViewById<PlayerView>(R.id.videoView).player = player
        itemView.findViewById<PlayerView>(R.id.videoView).setBackgroundResource(R.color.dark_black)
        // Tapping toggles playback directly and does not update message.isPlaying.
        itemView.findViewById<PlayerView>(R.id.videoView).setOnClickListener {
            player.playWhenReady = !player.playWhenReady
        }

        // The saved flag on the message decides the initial state, so a rebound row resumes or
        // stays paused as it was.
        if (message.isPlaying) {
            MiscHelper.debug("Play video at pos:${adapterPosition}")
            playVideoMessage()
        } else {
            MiscHelper.debug("Pause video at pos:${adapterPosition}")
            pauseVideoMessage()
        }
    }

    /* Playing the Video */
    private fun playVideoMessage() {
        itemView.findViewById<PlayerView>(R.id.videoView).setBackgroundResource(R.color.dark_black)
        player.playWhenReady = true
    }

    /* Pausing the Video */
    private fun pauseVideoMessage() {
        player.playWhenReady = false
    }

    /* Stop The Video including the buffer*/
    fun stopVideoMessage() {
        // Clearing the flag makes a later bind of this message start paused. release frees the
        // player's resources.
        message.isPlaying = false
        player.playWhenReady = false
        player.release()
    }

    /**
     * Buffering brings the progress bar to the front, and a ready state hides it and brings the
     * video forward. When playback ends, the flag is cleared so a rebind does not autoplay. All
     * other states, such as idle, change nothing.
     */
    override fun onPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int
    ) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                itemView.findViewById<ProgressBar>(R.id.progressBarVideo).show()
                itemView.findViewById<ProgressBar>(R.id.progressBarVideo).bringToFront()
            }
            Player.STATE_READY -> {
                itemView.findViewById<ProgressBar>(R.id.progressBarVideo).hide()
                itemView.findViewById<PlayerView>(R.id.videoView).bringToFront()
            }
            Player.STATE_ENDED -> {
                message.isPlaying = false
            }
        }

    }
}
