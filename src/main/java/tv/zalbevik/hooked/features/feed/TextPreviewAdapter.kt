/*
 * Supplies the row views for a story's message preview in the feed by subclassing
 * StoryMessageAdapter and overriding only view holder creation. Item types and binding are
 * inherited from the parent, so each row's view type comes from the parent's logic and is mapped
 * here to one layout and one holder. Rows are inflated from the parent list's context and are not
 * attached on inflation, leaving the list to add them.
 */
package tv.zalbevik.hooked.features.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.solbemex.storystylesheet.StoryStylesheet

import java.util.ArrayList

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.story.reader.adapter.BlankFooterViewHolder
import tv.zalbevik.hooked.features.story.reader.adapter.ImageMessageViewHolder
import tv.zalbevik.hooked.features.story.reader.adapter.MessageViewType
import tv.zalbevik.hooked.features.story.reader.adapter.ReaderViewHolder
import tv.zalbevik.hooked.features.story.reader.adapter.SeparatorMessageViewHolder
import tv.zalbevik.hooked.features.story.reader.adapter.StoryMessageAdapter
import tv.zalbevik.hooked.features.story.reader.adapter.TextMessageViewHolder
import tv.zalbevik.hooked.features.story.reader.adapter.TypingMessageViewHolder
import tv.zalbevik.hooked.features.story.reader.adapter.VideoMessageViewHolder
import tv.zalbevik.hooked.models.Message

/**
 * Takes the same width, story, message list and stylesheet as the reader adapter and always passes
 * null and false as the parent's last two arguments.
 */
class TextPreviewAdapter(
    parentWidth: Int,
    story: NewStory,
    messages: ArrayList<Message>,
    stylesheet: StoryStylesheet,
) : StoryMessageAdapter(parentWidth, story, messages, stylesheet, null, false) {

    /**
     * The view type picks both the layout and the holder class, so a new MessageViewType needs a
     * branch here or it falls to the text row below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReaderViewHolder {
        return when (viewType) {
            // Subscribed and unsubscribed image types share one layout and one holder.
            MessageViewType.IMAGE.type, MessageViewType.IMAGE_UNSUB.type -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.message_row_image, parent, false)
                ImageMessageViewHolder(view, null)
            }
            MessageViewType.VIDEO.type -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.message_row_video, parent, false)
                VideoMessageViewHolder(view)
            }
            MessageViewType.TEXT.type -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.message_row, parent, false)
                TextMessageViewHolder(view)
            }
            MessageViewType.SEPARATOR.type -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.message_separator, parent, false)
                SeparatorMessageViewHolder(view)
            }
            MessageViewType.TYPING.type -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.message_row_typing, parent, false)
                TypingMessageViewHolder(view)
            }
            MessageViewType.BLANK_FOOTER.type -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_blank_footer, parent, false)
                // Footer takes a tenth of the list's height
                view.layoutParams.height = (parent.height * 0.1).toInt()
                // With a list 1920 px tall the footer is 192 px; if the list has not been laid out
                // yet its height is 0, so the footer is 0 px.
                BlankFooterViewHolder(view)
            }
            else -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.message_row, parent, false)
                TextMessageViewHolder(view)
            }
        }
    }
}
