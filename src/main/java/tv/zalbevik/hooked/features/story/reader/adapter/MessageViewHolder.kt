/*
 * Binds one chat-style message row of the story reader to a StoryStylesheet. bind sets the base
 * background and passes placement and bubble drawing to setMessageLayout. It then applies padding
 * for text and typing rows and shows or hides the sender label. setMessageLayout takes one of four
 * routes. An attributed message in LEFT_RIGHT or DZUMA layout becomes a card pinned left or right.
 * Any other attributed message gets a tinted bubble. A non-attributed message gets a full-width
 * bubble, or in DZUMA only the side line is hidden. Fonts and drawables are looked up by name at
 * runtime, and a name that resolves to no resource is skipped.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.solbemex.storystylesheet.LayoutType
import com.solbemex.storystylesheet.SenderLabelPosition
import com.solbemex.storystylesheet.StoryStylesheet
import com.solbemex.storystylesheet.TextCase
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.dpToPx
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.models.Character
import tv.zalbevik.hooked.models.Message

/**
 * Abstract base for message rows. Subclasses supply the views. Only messageFrame and messageLayout
 * are required, and every nullable view is skipped when absent.
 */
abstract class MessageViewHolder(itemView: View) : ReaderViewHolder(itemView) {

    /**
     * Outer container whose constraints are rewritten to push the bubble, label and line to one
     * side. setLeft and setRight address its children by the ids messageLayout, personName and
     * dzumaLine.
     */
    abstract val messageFrame: ConstraintLayout
    /**
     * The bubble itself, which receives background, padding, width and max width. Its layoutParams
     * must be ConstraintLayout.LayoutParams, or the casts in setSizes and setNonAttributedBubble
     * throw ClassCastException.
     */
    abstract val messageLayout: ConstraintLayout
    /**
     * personName and personNameOutside are alternative sender labels. setCharacter shows at most
     * one of them and hides the other.
     */
    abstract val personName: TextView?
    abstract val personNameOutside: TextView?
    abstract val messageText: TextView?
    abstract val typingView: ImageView?
    abstract val dzumaLine: View?
    abstract val borderView: View?

    open fun bind(
        parentWidth: Int,
        story: NewStory,
        message: Message,
        sender: Character?,
        stylesheet: StoryStylesheet,
        isMainCharacter: Boolean,
    ) {
        // DZUMA marks the sender with a coloured side line rather than a filled bubble, so the
        // layout background is cleared. Other layouts start from the first background colour,
        // which a tinted drawable may replace later. first() throws if the colour list is empty.
        if (stylesheet.layout == LayoutType.DZUMA) {
            messageLayout.setBackgroundColor(Color.TRANSPARENT)
        } else {
            messageLayout.setBackgroundColor(stylesheet.messagesBackgroundColors.first())
        }
        // Padding is set after this call because assigning a background drawable can replace the
        // view's padding with the drawable's own padding.
        setMessageLayout(parentWidth, story, message, sender, stylesheet, isMainCharacter)
        // Only text and typing rows get the stylesheet padding, and other subclasses keep the
        // padding from their XML. itemView.apply is there only to supply context for dpToPx.
        if (this is TextMessageViewHolder || this is TypingMessageViewHolder) {
            itemView.apply {
                messageLayout.setPadding(
                    dpToPx(stylesheet.messagesPadding.left, context),
                    dpToPx(stylesheet.messagesPadding.top, context),
                    dpToPx(stylesheet.messagesPadding.right, context),
                    dpToPx(stylesheet.messagesPadding.bottom, context),
                )
            }
        }
        // A null sender hides both labels, so a recycled row does not keep the previous message's
        // name.
        if (sender == null) {
            personName?.hide()
            personNameOutside?.hide()
        } else {
            setCharacter(story, sender.name, stylesheet)
        }
    }

    protected fun setMessageLayout(
        parentWidth: Int,
        story: NewStory,
        message: Message,
        sender: Character?,
        stylesheet: StoryStylesheet,
        isMainCharacter: Boolean,
    ) {
        // The !! below relies on this check. Routes: LEFT_RIGHT or DZUMA with a sender goes to the
        // card. Another layout with a sender gets a 70 percent bubble using the nonAttributed
        // image. No sender outside DZUMA gets a full-width bubble. No sender in DZUMA only hides
        // the line.
        val isAttributedMessage = sender != null
        if ((stylesheet.layout == LayoutType.LEFT_RIGHT || stylesheet.layout == LayoutType.DZUMA) && isAttributedMessage) {
            val senderImie = sender!!
            setCardMessagePositionAndColor(story, message, senderImie, parentWidth, stylesheet, isMainCharacter)
            return
        }

        if (isAttributedMessage) {
            setSizes(parentWidth, stylesheet)
            setAttributedNormalBubble(stylesheet)
        } else if (stylesheet.layout != LayoutType.DZUMA) {
            setNonAttributedBubble(parentWidth, stylesheet)
        } else {
            dzumaLine?.hide()
        }
    }

    private fun setCharacter(story: NewStory, person: String, stylesheet: StoryStylesheet) {
        itemView.apply {
            // The label colour comes from the character's index within the story, passed to
            // stylesheet.getCharacterColor.
            val characterColorIndex = story.getCharacterIndex(person)
            val characterColor = stylesheet.getCharacterColor(characterColorIndex)
            Log.d("Font", "Sender")
            // The inner label is used in DZUMA or with INSIDE placement, but only if the subclass
            // has one. Otherwise the outside label is used, which covers BOTTOM and other
            // placements. If personNameOutside is also null, no label shows.
            if (personName != null && ((stylesheet.layout == LayoutType.DZUMA) || (stylesheet.messagesSenderLabelPosition == SenderLabelPosition.INSIDE))) {
                personNameOutside?.hide()
                personName?.show()
                personName?.text = person
                // The TextView textSize setter reads the value as sp. Only the first size and
                // first font name in the stylesheet lists are used.
                personName?.textSize = stylesheet.messagesSenderFontSizes.first().toFloat()
                personName?.isAllCaps = stylesheet.messagesSenderCase == TextCase.ALWAYS_CAPITALIZE
                personName?.setTextColor(characterColor)
                setFontToView(personName, stylesheet.messagesSenderFontNames.first())
            } else {
                personName?.hide()
                personNameOutside?.show()
                personNameOutside?.text = person
                personNameOutside?.textSize = stylesheet.messagesSenderFontSizes.first().toFloat()
                personNameOutside?.isAllCaps = stylesheet.messagesSenderCase == TextCase.ALWAYS_CAPITALIZE
                personNameOutside?.setTextColor(characterColor)
                setFontToView(personNameOutside, stylesheet.messagesSenderFontNames.first())
            }
        }
    }

    @Suppress("DEPRECATION")
    protected fun setFontToView(view: TextView?, font: String) {
        view?.apply {
            Log.d("Font", "Trying to get font: $font")
            val drawableID = resources.getIdentifier(font, "font", context.packageName).takeIf { it > 0 }
            if (drawableID != null) {
                Log.d("Font", "Apply font: $font")
                typeface = ResourcesCompat.getFont(context, drawableID)
            } else {
                setDefaultFont(this, font.contains("bold", ignoreCase = true))
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun setDefaultFont(view: TextView, isBold: Boolean) {
        itemView.apply {
            val fontName = if (isBold) "sfprotext_semibold" else "sfprotext_regular"
            val drawableID = resources.getIdentifier(fontName, "font", context.packageName).takeIf { it > 0 }
            if (drawableID != null) {
                Log.d("Font", "Apply font: $fontName")
                view.typeface = ResourcesCompat.getFont(context, drawableID)
            }
        }
    }

    private fun setCardMessagePositionAndColor(
        story: NewStory,
        message: Message,
        sender: Character,
        parentWidth: Int,
        stylesheet: StoryStylesheet,
        isMainCharacter: Boolean,
    ) {
        // The main character's messages go on the right and all other senders on the left.
        if (isMainCharacter) {
            setRight(story, message, sender, parentWidth, stylesheet)
        } else {
            setLeft(story, message, sender, parentWidth, stylesheet)
        }
    }

    /**
     * A horizontal bias of 0 pins the bubble, the label and the line to the start edge. clone
     * copies the frame's current constraints, so only the biases and the optional label
     * reconnection change.
     */
    private fun setLeft(story: NewStory, message: Message, sender: Character, parentWidth: Int, stylesheet: StoryStylesheet) {
        itemView.apply {
            setSizes(parentWidth, stylesheet)
            ConstraintSet().run {
                clone(messageFrame)
                setHorizontalBias(R.id.messageLayout, 0.0f)
                setHorizontalBias(R.id.personName, 0.0f)
                dzumaLine?.let {
                    setHorizontalBias(R.id.dzumaLine, 0.0f)
                }
                // With BOTTOM placement the label is chained below the bubble and anchored to the
                // parent bottom. ConstraintSet.setMargin takes pixels, so the 8 is 8 px, not dp.
                if (stylesheet.messagesSenderLabelPosition == SenderLabelPosition.BOTTOM) {
                    connect(R.id.personName, ConstraintSet.TOP, R.id.messageLayout, ConstraintSet.BOTTOM)
                    connect(R.id.personName, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    setMargin(R.id.personName, ConstraintSet.TOP, 8)
                    setMargin(R.id.personName, ConstraintSet.BOTTOM, 0)
                }
                applyTo(messageFrame)
            }
            // The inner constraint set is rebuilt only for rows that hold text or a typing
            // indicator. It moves the dog-ear views and the text to the same side as the bubble.
            if (this@MessageViewHolder.messageText != null || this@MessageViewHolder.typingView != null) {
                ConstraintSet().run {
                    clone(messageLayout)
                    setHorizontalBias(R.id.dogEarVertical, 0.0f)
                    setHorizontalBias(R.id.dogEarHorizontal, 0.0f)
                    setHorizontalBias(R.id.messageText, 0.0f)
                    applyTo(messageLayout)
                }
            }

            // DZUMA rows get the coloured line instead of bubble drawables. Otherwise the incoming
            // bubble image and optional border are drawn.
            if (stylesheet.layout == LayoutType.DZUMA) {
                setDzumaLine(stylesheet, story, sender, context)
            } else {
                val drawableID = resources.getIdentifier(stylesheet.messagesBubbleImageNames.incoming, "drawable", context.packageName).takeIf { it > 0 }
                if (drawableID != null) {
                    // The bubble takes the character colour unless the label sits INSIDE, where
                    // the label already carries that colour and the bubble uses the first
                    // background colour.
                    val color = if (stylesheet.messagesSenderLabelPosition != SenderLabelPosition.INSIDE) {
                        stylesheet.getCharacterColor(story.getCharacterIndex(sender.name))
                    } else {
                        stylesheet.messagesBackgroundColors.first().toInt()
                    }
                    // mutate gives this row its own drawable state, so the tint does not spread to
                    // other users of the same cached resource.
                    val drawable: Drawable = resources.getDrawable(drawableID).mutate()
                    DrawableCompat.setTint(drawable, color)
                    messageLayout.background = drawable
                }

                if (stylesheet.shouldUseBorderImages) {
                    val drawableBorderID = resources.getIdentifier(stylesheet.messagesBubbleImageNames.incomingBorder, "drawable", context.packageName).takeIf { it > 0 }
                    if (drawableBorderID != null) {
                        val drawable: Drawable = resources.getDrawable(drawableBorderID)
                        DrawableCompat.setTint(drawable, stylesheet.messagesBorderColor)
                        borderView?.background = drawable
                    }
                }
            }
        }
    }

    /**
     * Mirrors setLeft with bias 1 toward the end edge and the outgoing bubble and border images.
     */
    private fun setRight(story: NewStory, message: Message, sender: Character, parentWidth: Int, stylesheet: StoryStylesheet) {
        itemView.apply {
            setSizes(parentWidth, stylesheet)
            ConstraintSet().run {
                clone(messageFrame)
                setHorizontalBias(R.id.messageLayout, 1.0f)
                setHorizontalBias(R.id.personName, 1.0f)
                dzumaLine?.let {
                    setHorizontalBias(R.id.dzumaLine, 1.0f)
                }
                if (stylesheet.messagesSenderLabelPosition == SenderLabelPosition.BOTTOM) {
                    connect(R.id.personName, ConstraintSet.TOP, R.id.messageLayout, ConstraintSet.BOTTOM)
                    connect(R.id.personName, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    setMargin(R.id.personName, ConstraintSet.TOP, 8)
                    setMargin(R.id.personName, ConstraintSet.BOTTOM, 0)
                }
                applyTo(messageFrame)
            }
            if (this@MessageViewHolder.messageText != null || this@MessageViewHolder.typingView != null) {
                ConstraintSet().run {
                    clone(messageLayout)
                    setHorizontalBias(R.id.dogEarVertical, 1.0f)
                    setHorizontalBias(R.id.dogEarHorizontal, 1.0f)
                    setHorizontalBias(R.id.messageText, 1.0f)
                    applyTo(messageLayout)
                }
            }

            if (stylesheet.layout == LayoutType.DZUMA) {
                setDzumaLine(stylesheet, story, sender, context)
            } else {
                val drawableID = resources.getIdentifier(stylesheet.messagesBubbleImageNames.outgoing, "drawable", context.packageName).takeIf { it > 0 }
                if (drawableID != null) {
                    val color = if (stylesheet.messagesSenderLabelPosition != SenderLabelPosition.INSIDE) {
                        stylesheet.getCharacterColor(story.getCharacterIndex(sender.name))
                    } else {
                        stylesheet.messagesBackgroundColors.first().toInt()
                    }
                    val drawable: Drawable = resources.getDrawable(drawableID).mutate()
                    DrawableCompat.setTint(drawable, color)
                    messageLayout.background = drawable
                }

                if (stylesheet.shouldUseBorderImages) {
                    val drawableBorderID = resources.getIdentifier(stylesheet.messagesBubbleImageNames.outgoingBorder, "drawable", context.packageName).takeIf { it > 0 }
                    if (drawableBorderID != null) {
                        val drawable: Drawable = resources.getDrawable(drawableBorderID)
                        DrawableCompat.setTint(drawable, stylesheet.messagesBorderColor)
                        borderView?.background = drawable
                    }
                }
            }
        }
    }

    /**
     * Attributed bubble for layouts other than LEFT_RIGHT and DZUMA. It uses the nonAttributed
     * image tinted with the first background colour, so sender colour appears only in the label.
     */
    private fun setAttributedNormalBubble(stylesheet: StoryStylesheet) {
        itemView.apply {
            val drawableID =
                resources.getIdentifier(stylesheet.messagesBubbleImageNames.nonAttributed, "drawable", context.packageName).takeIf { it > 0 }
            if (drawableID != null) {
                val drawable: Drawable = resources.getDrawable(drawableID).mutate()
                DrawableCompat.setTint(drawable, stylesheet.messagesBackgroundColors.first())
                messageLayout.background = drawable
            }

            if (stylesheet.shouldUseBorderImages) {
                val drawableBorderID = resources.getIdentifier(stylesheet.messagesBubbleImageNames.nonAttributedBorder, "drawable", context.packageName).takeIf { it > 0 }
                if (drawableBorderID != null) {
                    val drawable: Drawable = resources.getDrawable(drawableBorderID)
                    DrawableCompat.setTint(drawable, stylesheet.messagesBorderColor)
                    borderView?.background = drawable
                }
            }
        }
    }

    /**
     * Text and typing bubbles wrap their content up to a cap of 70 percent of parentWidth. Other
     * rows are fixed at that width. For example, parentWidth 1080 gives 756 px. The inner text,
     * typing and label views are capped at that width minus the horizontal padding.
     */
    private fun setSizes(parentWidth: Int, stylesheet: StoryStylesheet) {
        with(messageLayout.layoutParams as ConstraintLayout.LayoutParams) {
            width = if (this@MessageViewHolder is TextMessageViewHolder || this@MessageViewHolder is TypingMessageViewHolder) {
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            } else {
                (parentWidth * 0.7).toInt()
            }
        }
        messageLayout.maxWidth = (parentWidth * 0.7).toInt()
        if (messageText != null) {
            messageText!!.maxWidth = getMaxWidthInsidePadding(parentWidth, stylesheet)
        }
        if (typingView != null) {
            typingView!!.maxWidth = getMaxWidthInsidePadding(parentWidth, stylesheet)
        }
        if (personName != null) {
            personName?.maxWidth = getMaxWidthInsidePadding(parentWidth, stylesheet)
        }
        if (personNameOutside != null) {
            personNameOutside?.maxWidth = getMaxWidthInsidePadding(parentWidth, stylesheet)
        }
    }

    /**
     * The line takes the sender's colour and a width of dzumaColorViewWidth dp. Its top and bottom
     * margins equal the message padding, so it runs alongside the padded content. The layout
     * params are edited in place and skipped if they are null.
     */
    private fun setDzumaLine(stylesheet: StoryStylesheet, story: NewStory, sender: Character, context: Context) {
        val characterColor = stylesheet.getCharacterColor(story.getCharacterIndex(sender.name))
        dzumaLine?.apply {
            setBackgroundColor(characterColor)
            (layoutParams as ConstraintLayout.LayoutParams?)?.apply {
                width = dpToPx(stylesheet.dzumaColorViewWidth.toInt(), context)
                topMargin = dpToPx(stylesheet.messagesPadding.top, context)
                bottomMargin = dpToPx(stylesheet.messagesPadding.bottom, context)
            }
            show()
        }
    }

    /**
     * Non-attributed messages fill the whole row. The width becomes MATCH_PARENT and the max width
     * becomes the full parentWidth instead of the 70 percent cap. The bubble and border use the
     * separate non-attributed colours.
     */
    private fun setNonAttributedBubble(parentWidth: Int, stylesheet: StoryStylesheet) {
        with(messageLayout.layoutParams as ConstraintLayout.LayoutParams) {
            width = ConstraintLayout.LayoutParams.MATCH_PARENT
        }
        messageLayout.maxWidth = parentWidth
        itemView.apply {
            val drawableID =
                resources.getIdentifier(stylesheet.messagesBubbleImageNames.nonAttributed, "drawable", context.packageName).takeIf { it > 0 }
            if (drawableID != null) {
                val drawable: Drawable = resources.getDrawable(drawableID)
                DrawableCompat.setTint(drawable, stylesheet.messagesNonAttributedBackgroundColor)
                messageLayout.background = drawable
            }

            if (stylesheet.shouldUseBorderImages) {
                val drawableBorderID = resources.getIdentifier(stylesheet.messagesBubbleImageNames.nonAttributedBorder, "drawable", context.packageName).takeIf { it > 0 }
                if (drawableBorderID != null) {
                    val drawable: Drawable = resources.getDrawable(drawableBorderID)
                    DrawableCompat.setTint(drawable, stylesheet.messagesNonAttributedBorderColor)
                    borderView?.background = drawable
                }
            }
        }
    }

    /**
     * The 70 percent bubble cap minus the left and right padding in pixels. For example,
     * parentWidth 1000 gives 700, and if each padding converts to 24 px the result is 652.
     */
    private fun getMaxWidthInsidePadding(parentWidth: Int, stylesheet: StoryStylesheet): Int {
        itemView.apply {
            return (parentWidth * 0.7).toInt() - dpToPx(stylesheet.messagesPadding.left, context) - dpToPx(stylesheet.messagesPadding.right, context)
        }
    }
}
