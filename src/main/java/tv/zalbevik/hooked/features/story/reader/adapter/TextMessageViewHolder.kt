/*
 * Binds a plain text chat message. The shared base binding in MessageViewHolder.bind runs first
 * with every argument, then this class sets the message text and styles it from the stylesheet.
 * The styling depends on whether a sender is given: a sender selects the first entry of the
 * attributed message color, size and font lists, and no sender selects the non-attributed values.
 * Each view property calls itemView.findViewById every time it is read, so no view reference is
 * cached between binds.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solbemex.storystylesheet.StoryStylesheet
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.setFontToView
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Character
import tv.zalbevik.hooked.models.Message

class TextMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    override val messageLayout: ConstraintLayout
        get() = itemView.findViewById(R.id.messageLayout)

    override val messageFrame: ConstraintLayout
        get() = itemView.findViewById(R.id.messageFrame)

    override val personName: TextView?
        get() = itemView.findViewById(R.id.personName)

    override val personNameOutside: TextView?
        get() = itemView.findViewById(R.id.personNameOutside)

    override val borderView: View?
        get() = itemView.findViewById(R.id.borderView)

    override val dzumaLine: View?
        get() = itemView.findViewById(R.id.dzumaLine)

    /**
     * A text row has no typing animation, so the base class always receives null here.
     */
    override val typingView: Nothing?
        get() = null

    override val messageText: TextView
        get() = itemView.findViewById(R.id.msgText)

    override fun bind(
        parentWidth: Int,
        story: NewStory,
        message: Message,
        sender: Character?,
        stylesheet: StoryStylesheet,
        isMainCharacter: Boolean
    ) {
        // The base binding runs before the text and its style are set, so the color, size and font
        // applied below take effect after anything super.bind does.
        super.bind(
            parentWidth = parentWidth,
            story = story,
            message = message,
            sender = sender,
            stylesheet = stylesheet,
            isMainCharacter = isMainCharacter
        )

        MiscHelper.debug("getseekto currentMessage is ${adapterPosition} ${message.isChargeable}  ${message.text}")

        itemView.findViewById<TextView>(R.id.msgText).text = message.text

        // A sender reads index 0 of three stylesheet lists, so each list needs at least one entry
        // or the index throws. A null sender uses the single non-attributed color, size and font
        // instead.
        if (sender != null) {
            Log.d("Font","Attributed text")
            itemView.findViewById<TextView>(R.id.msgText).setTextColor(stylesheet.messagesTextColors[0])
            itemView.findViewById<TextView>(R.id.msgText).textSize = stylesheet.messagesTextFontSizes[0]
            itemView.findViewById<TextView>(R.id.msgText).setFontToView(stylesheet.messagesTextFontNames[0])
        } else {
            Log.d("Font","Non-Attributed text")
            itemView.findViewById<TextView>(R.id.msgText).setTextColor(stylesheet.messagesNonAttributedTextColor)
            itemView.findViewById<TextView>(R.id.msgText).textSize = stylesheet.messagesNonAttributedTextFontSize
            itemView.findViewById<TextView>(R.id.msgText).setFontToView(stylesheet.messagesNonAttributedTextFont)
        }
    }
}
