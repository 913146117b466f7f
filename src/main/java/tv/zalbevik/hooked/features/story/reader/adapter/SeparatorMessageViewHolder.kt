/*
 * Binds a separator row: a caption shown only when the message has non-empty text, styled with
 * color, background, dp padding, font and letter case from the stylesheet, then padding and line
 * colors for the two rules on either side of it.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.solbemex.storystylesheet.StoryStylesheet
import com.solbemex.storystylesheet.TextCase

import kotlinx.android.synthetic.main.message_separator.view.*

import tv.zalbevik.hooked.core.common.dpToPx
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.models.Message

/**
 * Handles messages representing Separator TextMessages.
 */
class SeparatorMessageViewHolder(itemView: View) : ReaderViewHolder(itemView) {
    fun bind(message: Message, stylesheet: StoryStylesheet) {
        with(itemView) {
            // message text
            message.text?.takeIf { it.isNotEmpty() }?.let {
                // Shown again on every bind because a recycled row may have been hidden for an
                // earlier message with no text.
                msgText.show()
                msgText.text = message.text
                msgText.setTextColor(stylesheet.separatorTextColor)
                msgText.setBackgroundColor(stylesheet.separatorTextBackgroundColor)
                val insets = stylesheet.separatorTextInsets
                // Caption insets are in dp and converted to pixels here, while the separator
                // insets below are passed on unconverted.
                msgText.setPadding(
                        dpToPx(insets.left, context),
                        dpToPx(insets.top, context),
                        dpToPx(insets.right, context),
                        dpToPx(insets.bottom, context))
                // The font is looked up by resource name, and getIdentifier returns 0 when no font
                // has that name, so the typeface is then left as it is.
                resources
                        .getIdentifier(stylesheet.separatorTextFont,
                                "font",
                                context.packageName)
                        .takeIf { it > 0 }
                        ?.let { msgText.typeface = ResourcesCompat.getFont(context, it) }
                // Any case other than ALWAYS_CAPITALIZE turns all-caps off.
                msgText.isAllCaps = stylesheet.separatorTextCase == TextCase.ALWAYS_CAPITALIZE
            } ?: msgText.hide()

            // Separator
            val insets = stylesheet.separatorInsets
            // Raw inset values, with no dp conversion.
            separatorLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            separatorLineLeft.setBackgroundColor(stylesheet.separatorLineColor)
            separatorLineRight.setBackgroundColor(stylesheet.separatorLineColor)
        }
    }
}
