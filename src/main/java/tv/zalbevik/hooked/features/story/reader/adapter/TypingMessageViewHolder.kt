/*
 * Binds the typing indicator row. After the shared base binding, it tints the Lottie typing
 * animation with the first attributed message text color. The tint is a color filter that applies
 * to every layer of the animation. messageText is always null because this row shows only the
 * animation.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.graphics.ColorFilter
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.solbemex.storystylesheet.StoryStylesheet
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.models.Character
import tv.zalbevik.hooked.models.Message

class TypingMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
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

    override val typingView: LottieAnimationView?
        get() = itemView.findViewById(R.id.typingAnim)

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
        // This reads index 0 of messagesTextColors, so the list must not be empty.
        val propertyColor = SimpleColorFilter(stylesheet.messagesTextColors[0])
        // The "**" key path matches every element in the animation, so every layer gets the same
        // filter.
        val color = KeyPath("**")
        val callback: LottieValueCallback<ColorFilter> = LottieValueCallback(propertyColor)

        // The callback is added again on every bind, so a recycled row takes the color of the
        // current stylesheet instead of keeping the previous one.
        itemView.findViewById<LottieAnimationView>(R.id.typingAnim).addValueCallback(color, LottieProperty.COLOR_FILTER, callback)
    }
}
