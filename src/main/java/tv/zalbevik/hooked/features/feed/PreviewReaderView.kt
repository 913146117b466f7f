/*
 * Shows a story preview as a chat list that reveals one message at a time while a progress bar
 * advances. setUpPreview styles the reader and builds the adapter. readStory and
 * resumeTextWithoutAudio then start a chain of delayed steps on autoReadHandler, each timed by a
 * message's read time. launchAutoReadForAudio instead polls an ExoPlayer and reveals each message
 * once playback passes that message's seek point. Every chain shares autoReadHandler, and
 * stopPreview or resetHandler cancels whatever is still posted; until setUpPreview has run, the
 * adapter is null and no messages change.
 */
package tv.zalbevik.hooked.features.feed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.ExoPlayer
import com.solbemex.storystylesheet.StoryStylesheet
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import kotlinx.android.synthetic.main.preview_reader_view.view.*
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.StoryType
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Message

class PreviewReaderView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet), KoinComponent {
    private val TAG = javaClass.simpleName

    /**
     * Null until setUpPreview runs; while it is null, the reading and reveal methods change no
     * messages.
     */
    private var listMessagesAdapter: TextPreviewAdapter? = null
    /**
     * Each reading method creates a new handler here, and resetHandler cancels everything posted
     * to it and drops it.
     */
    private var autoReadHandler: Handler? = null
    internal val analytics: Analytics by inject()

    /**
     * The layout is inflated first so the synthetic views, such as listMessages, already exist
     * when the animator and layout manager are set.
     */
    init {
        View.inflate(context, R.layout.preview_reader_view, this)
        keepScreenOn = true
        listMessages.itemAnimator = MyItemAnimator()
        listMessages.layoutManager = SlowerLinearLayoutManager(context)
    }

    fun setPreviewClickListener(click: () -> Unit) {
        clicklayer.setOnClickListener {
            click()
        }
    }

    fun setUpPreview(parentWidth: Int, story: NewStory, messages: List<Message>, stylesheet: StoryStylesheet, startingAt: Int) {
        show()
        setReaderStyle(story, stylesheet)


        // Only the first 20 messages are kept, which matches the 20-message cap in both auto-read
        // chains and the 2000-unit progress scale.
        listMessagesAdapter = TextPreviewAdapter(parentWidth, story, ArrayList(messages.take(20)), stylesheet).also {
            it.numberOfMessagesToShow = startingAt
        }
        listMessages.adapter = listMessagesAdapter
        // Positions are zero-based, so startingAt 3 scrolls to item 2, the last message shown.
        listMessages.scrollToPosition(startingAt - 1)

    }


    fun readStory(story: NewStory, startingAt: Int, onPreviewEnd: () -> Unit) {
        autoReadHandler = Handler()
        listMessagesAdapter?.numberOfMessagesToShow = startingAt
        listMessages.scrollToPosition(startingAt - 1)

        // The first step runs after 200 ms and reveals message startingAt.
        launchAutoRead(story, startingAt, 200L, onPreviewEnd)
    }

    fun resumeTextWithoutAudio(story: NewStory, startingAt: Int, onPreviewEnd: () -> Unit) {
        // Any chain still pending is cancelled so that two chains never reveal messages at the
        // same time.
        resetHandler()
        autoReadHandler = Handler()
        listMessagesAdapter?.numberOfMessagesToShow = startingAt
        listMessages.scrollToPosition(startingAt - 1)

        launchAutoRead(story, startingAt, 200L, onPreviewEnd)
    }

    private fun launchAutoRead(story: NewStory, currentMessageNumber: Int, timeToRead: Long, onPreviewEnd: () -> Unit) {
        autoReadHandler?.postDelayed({

            previewProgress.show()
            previewProgress.max = (20 * 100) // Will make animations easier as we are using 100 for incrementing one message at a time
            // The bar animates over 300 ms to currentMessageNumber × 100 out of 2000; for example,
            // message 5 lands at 500, a quarter of the bar.
            ObjectAnimator.ofInt(
                previewProgress,
                "progress", previewProgress.progress, (currentMessageNumber * 100)
            )
                .apply {
                    duration = 300
                    start()
                }

            showNextMessage(currentMessageNumber)

            // The chain goes on while the next number stays within 20, so step 20 ends it through
            // onPreviewEnd.
            if (currentMessageNumber + 1 <= 20) {

                launchAutoRead(
                    story = story,
                    currentMessageNumber = currentMessageNumber + 1,
                    timeToRead = try {
                        // The wait before the next step is the read time of the message at index
                        // currentMessageNumber, or 1000 ms when that is null; with only 12
                        // messages, step 12 throws here and the preview ends.
                        listMessagesAdapter?.messages?.get(currentMessageNumber)
                            ?.getTimeToRead()?.toLong() ?: 1000L
                    } catch (e: IndexOutOfBoundsException) {
                        Log.d("MVI", "autoread index out of bounds")
                        // No more messages: ends the chain and reports the end.
                        onPreviewEnd()
                        return@postDelayed
                    },
                    onPreviewEnd = onPreviewEnd
                )
            } else {
                onPreviewEnd()
            }
        }, timeToRead)
    }

    /**
     * Cancels any earlier chain, shows messages up to currentMessageNumber, then starts polling
     * the player after 300 ms.
     */
    fun launchAutoReadForAudio(
        story: NewStory,
        currentMessageNumber: Int,
        exoPlayer: ExoPlayer,
        onPreviewEnd: (NewStory, Int) -> Unit
    ) {
        resetHandler()
        autoReadHandler = Handler()
        listMessagesAdapter?.numberOfMessagesToShow = currentMessageNumber
        listMessages.scrollToPosition(currentMessageNumber - 1)
        autoReadAudio(story, currentMessageNumber, exoPlayer, onPreviewEnd, 300)
    }

    internal fun autoReadAudio(
        story: NewStory,
        currentMessageNumber: Int,
        exoPlayer: ExoPlayer,
        onPreviewEnd: (NewStory, Int) -> Unit,
        delay: Long
    ) {
        // Each step reads the seek point for the current number and then picks one of three
        // branches.
        autoReadHandler?.postDelayed({
            val seekTo =
                story.getSeekTo(index = currentMessageNumber)
            when {
                // For numbers up to 19, the next message is revealed only once playback has
                // reached the seek point, and the check repeats every 300 ms whether or not it
                // advanced.
                currentMessageNumber + 1 <= 20 -> {
                    val updatedMessageNumber =
                        seekNextMessage(currentMessageNumber, seekTo, exoPlayer)
                    autoReadAudio(
                        story,
                        currentMessageNumber = updatedMessageNumber,
                        exoPlayer = exoPlayer,
                        onPreviewEnd = onPreviewEnd,
                        delay = 300
                    )
                }
                (exoPlayer.currentPosition >= seekTo) -> {
                    // At number 20 or beyond, once playback reaches the seek point, the player is
                    // paused, the end is reported with the count shown, and the follow is tracked.
                    exoPlayer.playWhenReady = false
                    onPreviewEnd(story, messagesCount)
                    analytics.trackPreviewFollowed(
                        uid = story.uid,
                        type = StoryType.TEXT
                    )
                }
                else -> {
                    // Otherwise the check repeats every 10 ms so the end is caught close to the
                    // seek point.
                    autoReadAudio(
                        story,
                        currentMessageNumber = currentMessageNumber,
                        exoPlayer = exoPlayer,
                        onPreviewEnd = onPreviewEnd,
                        delay = 10
                    )
                    Log.d(
                        "MVI",
                        "LastMessage currentPos:${exoPlayer.currentPosition} next:${seekTo}"
                    )
                }
            }

        }, delay)
    }

    /**
     * Returns currentMessageNumber + 1 and reveals that message only when playback has reached
     * nextMessageFrom; for example, a position of 4200 against 4000 moves 7 to 8, while 3900
     * returns 7 unchanged.
     */
    internal fun seekNextMessage(currentMessageNumber: Int, nextMessageFrom: Long, exoPlayer: ExoPlayer): Int {
        var updatedMessageNumber = currentMessageNumber
        if (exoPlayer.currentPosition >= nextMessageFrom) {
            Log.d("MVI", "seekNextMessage ShowNextMessage")
            previewProgress.show()
            previewProgress.max = (20 * 100) // Will make animations easier as we are using 100 for incrementing one message at a time
            ObjectAnimator.ofInt(
                previewProgress,
                "progress", previewProgress.progress, (currentMessageNumber * 100)
            )
                .apply {
                    duration = 300
                    start()
                }

            updatedMessageNumber = currentMessageNumber + 1
            showNextMessage(updatedMessageNumber)
        }
        return updatedMessageNumber
    }

    /**
     * Falls back to 1 when no adapter has been set up.
     */
    val messagesCount: Int
        get() = listMessagesAdapter?.numberOfMessagesToShow ?: 1

    fun showNextMessage(showMessageNumber: Int) {
        listMessagesAdapter?.let { adapter ->
            if (showMessageNumber >= adapter.itemCount) {
                adapter.numberOfMessagesToShow = showMessageNumber
                adapter.notifyItemInserted(showMessageNumber)
                listMessages.smoothScrollToPosition(adapter.itemCount - 1)
                adapter.pausePreviousVideos()
            }
        }
    }


    /**
     * Cancels any pending step and then empties and hides the progress bar; messages already shown
     * stay in the list.
     */
    fun stopPreview() {
        resetHandler()
        previewProgress.max = 0
        previewProgress.progress = 0
        previewProgress.hide()
    }

    private fun resetHandler() {
        // Passing null removes every callback and message posted to this handler.
        autoReadHandler?.removeCallbacksAndMessages(null)
        autoReadHandler = null
    }

    /**
     * Each added row fades to full alpha over 200 ms with a linear curve, starting after 10 ms, or
     * after 200 ms when withDelay is true.
     */
    inner class MyItemAnimator : FadeInAnimator() {

        var withDelay = false

        override fun animateAddImpl(holder: RecyclerView.ViewHolder) {
            MiscHelper.debug("Animation add fade in anim with delay:$withDelay")
            val animation = holder.itemView.animate()
            animation.apply {
                alpha(1f).setDuration(200)
                    .setInterpolator(LinearInterpolator())
                    .setListener(object : AnimatorListenerAdapter() {
                        // Forwarding to the default add listener keeps the base animator's start,
                        // cancel and end handling for this holder.
                        val defaultListener = DefaultAddAnimatorListener(holder)

                        override fun onAnimationStart(animation: Animator) {
                            defaultListener.onAnimationStart(animation)
                            MiscHelper.debug("Animation fade in  onAnimationStart")

                        }

                        override fun onAnimationCancel(animation: Animator) {
                            defaultListener.onAnimationCancel(animation)
                            MiscHelper.debug("Animation cancelled")
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            defaultListener.onAnimationEnd(animation)
                            MiscHelper.debug("Raph Animation ends")
                        }
                    })
            }
                .setStartDelay(if (!withDelay) 10 else 200)
                .start()
        }
    }

    private fun setReaderStyle(story: NewStory, stylesheet: StoryStylesheet) {
        // getIdentifier returns 0 when no font resource has that name, so the check below logs
        // only a font that was found.
        val fontId = resources.getIdentifier(
            stylesheet.tapAnywhereTutorialFont,
            "font",
            context.packageName
        )
        if (fontId > 0) {
            Log.d("Font", "Tutorial font: ${stylesheet.tapAnywhereTutorialFont}")
        }
        readerBackground.setBackgroundColor(stylesheet.backgroundColor)
        // The image is loaded only when the stylesheet allows it and the story names a file;
        // otherwise any earlier image is cleared so only the background colour shows.
        if (stylesheet.shouldUseBackgroundImage && !story.backgroundImageFile.isNullOrEmpty()) {
            Glide.with(this@PreviewReaderView)
                .load(story.backgroundImageFile)
                .into(object : CustomTarget<Drawable>() {
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        readerBackground.setImageDrawable(resource)
                    }

                })
        } else {
            readerBackground.setImageDrawable(null)
        }
    }

}
