/*
 * Binds an image message. It reserves a placeholder height from the parent width, then loads the
 * image with Glide, either plainly or pixelated with a tap-to-subscribe label. Access is checked
 * in this order: the insight-test flag or global free access, ConfigHelper's subscription check,
 * alwaysFree equal to 1, then a subscription status stored as JSON in shared preferences. The
 * holder is its own RequestListener and drops the reserved height once the image arrives. The
 * text, inner name, border and typing views do not exist in this layout.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.solbemex.storystylesheet.LayoutType
import com.solbemex.storystylesheet.StoryStylesheet

import java.security.MessageDigest

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.authentication.SubscriptionStatus
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.ImageHelper
import tv.zalbevik.hooked.models.Character
import tv.zalbevik.hooked.models.Message

class ImageMessageViewHolder(itemView: View, private val listener: ReaderItemListener?) :
    MessageViewHolder(itemView), RequestListener<Drawable>, KoinComponent {
    private val sharedPreferences: SharedPreferences by inject()

    /**
     * Looked up from itemView on every access rather than cached.
     */
    override val messageLayout: ConstraintLayout
        get() {
            return itemView.findViewById(R.id.messageLayout)
        }

    override val messageFrame: ConstraintLayout
        get() {
            return itemView.findViewById(R.id.messageFrame)
        }

    /**
     * Declared as Nothing?, these overrides can only be null.
     */
    override val borderView: Nothing?
        get() {
            return null
        }

    override val personNameOutside: TextView
        get() = itemView.findViewById(R.id.personNameOutside)

    override val dzumaLine: View
        get() = itemView.findViewById(R.id.dzumaLine)

    override val messageText: Nothing?
        get() {
            return null
        }

    override val personName: Nothing?
        get() {
            return null
        }

    override val typingView: Nothing?
        get() {
            return null
        }

    override fun bind(
        parentWidth: Int, story: NewStory, message: Message,
        sender: Character?, stylesheet: StoryStylesheet, isMainCharacter: Boolean
    ) {
        super.bind(parentWidth, story, message, sender, stylesheet, isMainCharacter)
        // Attributed images in LEFT_RIGHT or DZUMA layouts use 70% of the parent width; all others
        // use the full width.
        val newWidth = if (widthLimitationApplies(stylesheet, sender != null)) {
            parentWidth * 0.7
        } else {
            parentWidth.toDouble()
        }

        // Reserves a portrait 4:3 height until the image loads. Example: parentWidth 1000 with the
        // limitation gives 700 wide and 700 / 3 * 4 = 933 minimum height.
        messageLayout.minHeight = (newWidth / 3 * 4).toInt()
        // The name context here refers to the item view; it scopes the Glide requests and is used
        // to find the child views.
        val context = itemView
        val freeAccess = ConfigHelper.freeAccess
        val isFreeFromInsightTest = isFreeFromInsightTest()
        // A missing preference counts as not subscribed; a stored value is parsed into
        // SubscriptionStatus and isStillActive decides.
        val isSubscribed = getSharedPreferencesValue().getString("SUBSCRIPTION_STATUS", null)
            ?.let {
                val subsStatus = Gson().fromJson<SubscriptionStatus>(it, SubscriptionStatus::class.java)
                return@let subsStatus.isStillActive()
            }
            ?: false
        // The first matching branch wins. Each of the first four hides the label, loads the image
        // plainly and clears the label's click handler, because recycled holders may still carry
        // one from a pixelated bind.
        when {
            isFreeFromInsightTest || freeAccess -> {
                context.findViewById<TextView>(R.id.tapToSubscribe).hide()
                Glide.with(context)
                        .load(message.imageUrl)
                        .fitCenter()
                        .addListener(this)
                        .into(context.findViewById<ImageView>(R.id.msgImage))
                context.findViewById<TextView>(R.id.tapToSubscribe).setOnClickListener(null)
            }
            ConfigHelper.checkIfUserSubscribed() -> {
                context.findViewById<TextView>(R.id.tapToSubscribe).hide()
                Glide.with(context)
                        .load(message.imageUrl)
                        .fitCenter()
                        .addListener(this)
                        .into(context.findViewById<ImageView>(R.id.msgImage))
                context.findViewById<TextView>(R.id.tapToSubscribe).setOnClickListener(null)
            }
            message.alwaysFree == 1 -> {
                context.findViewById<TextView>(R.id.tapToSubscribe).hide()
                Glide.with(context)
                        .load(message.imageUrl)
                        .fitCenter()
                        .addListener(this)
                        .into(context.findViewById<ImageView>(R.id.msgImage))
                context.findViewById<TextView>(R.id.tapToSubscribe).setOnClickListener(null)
            }
            isSubscribed -> {
                context.findViewById<TextView>(R.id.tapToSubscribe).hide()
                Glide.with(context)
                        .load(message.imageUrl)
                        .fitCenter()
                        .addListener(this)
                        .into(context.findViewById<ImageView>(R.id.msgImage))
                context.findViewById<TextView>(R.id.tapToSubscribe).setOnClickListener(null)
            }
            else -> {
                // Without access, the label is shown, the image passes through PixelateTransform,
                // and tapping the label calls imageTapToSubscribe, which MVIReaderView forwards as
                // an ImageTapToSubscribe intent.
                context.findViewById<TextView>(R.id.tapToSubscribe).show()
                Glide.with(context)
                        .load(message.imageUrl)
                        .fitCenter()
                        .addListener(this)
                        .transform(PixelateTransform())
                        .into(context.findViewById<ImageView>(R.id.msgImage))
                context.findViewById<TextView>(R.id.tapToSubscribe).setOnClickListener { listener?.imageTapToSubscribe() }
            }
        }
    }

    /**
     * Returning false leaves Glide's default failure handling in place; the reserved minimum
     * height stays.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }

    /**
     * Clears the reserved height so the layout wraps the real image; returning false lets Glide
     * still set the drawable on the target.
     */
    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        messageLayout.minHeight = 0
        return false
    }

    private fun widthLimitationApplies(stylesheet: StoryStylesheet, isAttributed: Boolean): Boolean {
        return (stylesheet.layout == LayoutType.LEFT_RIGHT || stylesheet.layout == LayoutType.DZUMA) && isAttributed
    }

    private fun getSharedPreferencesValue(): SharedPreferences {
        return sharedPreferences
    }

    /**
     * Same test as ReaderFrameView's: any stored InsightTest string combined with zero stories
     * read.
     */
    private fun isFreeFromInsightTest(): Boolean {
        val isManuallySubscribedForInsightTest = getSharedPreferencesValue().getString("InsightTest", null)
        return isManuallySubscribedForInsightTest != null && ConfigHelper.countReadStory == 0L
    }

    /**
     * Glide transformation that pixelates through ImageHelper.pixelize; the fixed ID feeds the
     * disk-cache key so pixelated results are cached separately from plain ones.
     */
    class PixelateTransform : BitmapTransformation() {
        private val ID: String = "tv.zalbevik.hooked.PixelateTransform"
        private val ID_BYTES: ByteArray = ID.toByteArray(Key.CHARSET)

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ID_BYTES)
        }

        /**
         * The pool and target size are ignored; the output size is whatever pixelize returns.
         */
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            return ImageHelper.pixelize(toTransform)
        }
    }
}
