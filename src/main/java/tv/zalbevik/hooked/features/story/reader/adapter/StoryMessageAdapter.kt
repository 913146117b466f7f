/*
 * Feeds a RecyclerView with story messages revealed a few at a time, followed by one footer row.
 * The caller raises numberOfMessagesToShow, shownMessageCount caps it at the list size, and the
 * item count, video playback and pausing all read that capped value. Each row's view type comes
 * from the message's layoutId, except the last row, which is a blank footer until setStoryEnd
 * switches it to the story-end footer. Video holders are collected as they bind, so stopAllVideos
 * can stop them all together.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solbemex.storystylesheet.StoryStylesheet

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Message

open class StoryMessageAdapter(
        val parentWidth: Int,
        val story: NewStory,
        val messages: ArrayList<Message>,
        val stylesheet: StoryStylesheet,
        private val listener: ReaderItemListener?,
        val isFromDiscover: Boolean) : RecyclerView.Adapter<ReaderViewHolder>() {
    private var nextStory: NewStory? = null
    /**
     * This is the first non-null sender name, and secondSender is the first non-null name that
     * differs from it. For senders Ann, Ann, Ben, Ann they are Ann and Ben.
     */
    private val initialSender = messages.filter { it.senderName != null }.firstOrNull()?.senderName
    private val secondSender = messages.filter { it.senderName != null && it.senderName != initialSender }.firstOrNull()?.senderName
    /**
     * Computed once at construction, and it decides which rule isMainCharacter uses.
     */
    private val hasMainCharacter = story.characters.any { it.main == true }

    /**
     * Starts at one, so only the first message shows. addMessageCount can push it past
     * messages.size, and shownMessageCount absorbs the excess.
     */
    var numberOfMessagesToShow = 1
    private var lastItemType: MessageViewType = MessageViewType.BLANK_FOOTER

    private val videoHolders = arrayListOf<VideoMessageViewHolder>()

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReaderViewHolder {
        val holder: ReaderViewHolder
        when (viewType) {
            MessageViewType.IMAGE.type, MessageViewType.IMAGE_UNSUB.type -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.message_row_image, parent, false)
                holder = ImageMessageViewHolder(v, listener)
            }
            MessageViewType.VIDEO.type -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.message_row_video, parent, false)
                holder = VideoMessageViewHolder(v)
            }
            MessageViewType.TEXT.type -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.message_row, parent, false)
                holder = TextMessageViewHolder(v)
            }
            MessageViewType.SEPARATOR.type -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.message_separator, parent, false)
                holder = SeparatorMessageViewHolder(v)
            }
            MessageViewType.TYPING.type -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.message_row_typing, parent, false)
                holder = TypingMessageViewHolder(v)
            }
            MessageViewType.BLANK_FOOTER.type -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_blank_footer, parent, false)
                // Footer heights are fractions of the list height: a 1200 px list gives a 396 px
                // blank footer, or 792 px for the story end below.
                v.layoutParams.height = (parent.height * 0.33).toInt()
                holder = BlankFooterViewHolder(v)
            }
            MessageViewType.STORY_END.type -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_story_end, parent, false)
                v.layoutParams.height = (parent.height * 0.66).toInt()
                holder = StoryEndViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.message_row, parent, false)
                holder = TextMessageViewHolder(v)
            }
        }
        return holder
    }

    /** The messages on screen: numberOfMessagesToShow capped at messages.size. */
    private val shownMessageCount get() = minOf(numberOfMessagesToShow, messages.size)

    override fun getItemCount(): Int {
        // One extra row for the footer: 10 messages with 13 requested give 10 shown and 11 items.
        return shownMessageCount + 1 //for footer
    }

    override fun onBindViewHolder(holder: ReaderViewHolder, position: Int) {
        // Out-of-range positions, such as the footer when every message is shown, give null, so
        // only the footer branches below apply.
        val message = try {
            messages[position]
        } catch (e: IndexOutOfBoundsException) {
            Log.d("Message", "message out of bounds")
            null
        }

        message?.let { msg ->
            val character = story.characters.firstOrNull { msg.senderId != null && it.id == msg.senderId }
            if (holder is VideoMessageViewHolder) {
                // Only the newest visible message (the last shown index) is marked
                // playing.
                if (position == shownMessageCount - 1) {
                    // With 4 messages shown, only position 3 is set here, and earlier positions
                    // keep whatever flag they already had.
                    msg.isPlaying = true
                }
                // Each video holder is kept once, so stopAllVideos can reach every holder bound
                // since the last clear.
                if (!videoHolders.contains(holder)) {
                    Log.d("VideoMessage", "add new holder")
                    videoHolders.add(holder)
                }
            }

            if (holder is MessageViewHolder) {
                holder.bind(parentWidth, story, msg, character, stylesheet, isMainCharacter(position))
            }

            if (holder is SeparatorMessageViewHolder) {
                holder.bind(msg, stylesheet)
            }
        }

        if (holder is StoryEndViewHolder) {
            // Nothing is bound until setStoryEnd has supplied the next story.
            nextStory?.let { holder.bind(story, it, listener,isFromDiscover, stylesheet) }
        }

        if (holder is BlankFooterViewHolder) {
            holder.bind(listener)
        }
    }

    override fun getItemId(position: Int): Long {
        // Footer rows have no message and fall back to the base id.
        return messages.getOrNull(position)?.id?.hashCode()?.toLong() ?: super.getItemId(position)
    }

    override fun getItemViewType(position: Int): Int {
        // The last row always takes lastItemType, even when a message exists at that index.
        return if (position == itemCount - 1) {
            lastItemType.type
        } else {
            try {
                messages[position].layoutId
            } catch (e: IndexOutOfBoundsException) {
                lastItemType.type
            }
        }
    }

    fun setStoryEnd(next: NewStory) {
        // No notify call is made here, so the footer takes the new type the next time the adapter
        // reads it.
        nextStory = next
        lastItemType = MessageViewType.STORY_END
    }

    fun incrementNumberOfMessagesToShow() {
        // Growth stops at the list size, so calls past the end do nothing.
        if (numberOfMessagesToShow < messages.size) {
            numberOfMessagesToShow += 1
        }
    }

    fun addAllMessages() {
        numberOfMessagesToShow = messages.size
    }

    fun addMessageCount(addCount: Int) {
        numberOfMessagesToShow += addCount
    }

    fun pausePreviousVideos() {
        // This is the message just before the newest shown one, so with 5 shown it is index 3.
        // notifyItemChanged rebinds it with the cleared flag.
        val position = shownMessageCount - 2
        messages.getOrNull(position)?.let { message ->
            if (message.isPlaying) {
                MiscHelper.debug("Pause previous videos")
                messages.getOrNull(position)?.isPlaying = false
                notifyItemChanged(position)
            }
        }
    }

    fun stopAllVideos() {
        Log.d("VideoMessage", "stop all ${videoHolders.size}")
        videoHolders.forEach { holder ->
            holder.stopVideoMessage()
        }
        // Cleared so the next round of binds collects holders afresh.
        videoHolders.clear()
    }

    fun isLastMessageVideo(): Boolean {
        // Reads the type of the newest shown row, which is a message and not the footer, because
        // the footer sits one position further.
        return getItemViewType(shownMessageCount - 1) == MessageViewType.VIDEO.type
    }

    private fun isMainCharacter(position: Int): Boolean {
        // When a character is marked main, the sender's character decides. Otherwise messages from
        // the second distinct sender count as main, so in the example above that is Ben.
        return if (hasMainCharacter) {
            story.characters.firstOrNull {
                messages[position].senderId != null && it.id == messages[position].senderId
            }?.main == true
        } else {
            secondSender != null && messages[position].senderName == secondSender
        }
    }
}
