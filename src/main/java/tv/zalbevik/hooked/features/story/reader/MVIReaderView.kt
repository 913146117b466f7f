/*
 * Hosts the story reader screen, which holds a touch-lockable message list, a header frame, audio
 * and autoplay controls and a paywall timer, and turns user gestures into intents for the
 * IntentListener. readStory builds a StoryMessageAdapter whose numberOfMessagesToShow is the
 * shared reveal counter that tap intents carry, and the listener's side answers through
 * showNextMessage, removeTypingMessage, showStoryEnd and the audio methods. The flags
 * isMessageAnimating, isTyping and storyEnded gate the gestures. lockTouches on the list is set on
 * each reveal or when the timer shows, and cleared on animation end or cancel, on scroll idle, or
 * in hideTimer. setIntentListener must run before readStory or any gesture.
 */
package tv.zalbevik.hooked.features.story.reader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.solbemex.storystylesheet.StoryStylesheet
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.dpToPx
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.isVisible
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.common.ResizingButton
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.features.paywall.ReaderTimerView
import tv.zalbevik.hooked.features.story.AudioClick
import tv.zalbevik.hooked.features.story.GoToDashboard
import tv.zalbevik.hooked.features.story.GoToNextStory
import tv.zalbevik.hooked.features.story.ImageTapToSubscribe
import tv.zalbevik.hooked.features.story.IntentListener
import tv.zalbevik.hooked.features.story.OpenEpisodes
import tv.zalbevik.hooked.features.story.PlayPauseTap
import tv.zalbevik.hooked.features.story.ReaderLongPress
import tv.zalbevik.hooked.features.story.ReaderScrollDown
import tv.zalbevik.hooked.features.story.ReaderScrollUp
import tv.zalbevik.hooked.features.story.ReaderScrolling
import tv.zalbevik.hooked.features.story.ReaderSingleTap
import tv.zalbevik.hooked.features.story.RemoveTypingMessage
import tv.zalbevik.hooked.features.story.ShareClick
import tv.zalbevik.hooked.features.story.SpeedUp
import tv.zalbevik.hooked.features.story.reader.adapter.MessageViewType
import tv.zalbevik.hooked.features.story.reader.adapter.ReaderItemListener
import tv.zalbevik.hooked.features.story.reader.adapter.StoryMessageAdapter
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Message

private const val FIXED_TIME_FOR_SMOOTH_SCROLL: Int = 100

@SuppressLint("ViewConstructor")
class MVIReaderView : CoordinatorLayout, ReaderItemListener {

    /**
     * Receives every intent this view emits; because it is lateinit, a gesture or readStory before
     * setIntentListener throws UninitializedPropertyAccessException.
     */
    private lateinit var intentListener: IntentListener

    /**
     * Set by showStoryEnd and cleared by readStory; while true, single taps, long presses and the
     * adapter's tapNext/longPressNext send nothing.
     */
    private var storyEnded = false

    /**
     * Null until readStory runs, so most methods quietly do nothing before then; its
     * numberOfMessagesToShow is the revealed-message count passed in tap, long-press, audio and
     * play/pause intents.
     */
    private var listMessagesAdapter: StoryMessageAdapter? = null

    /**
     * True from when the last revealed item is found to be a typing placeholder until
     * removeTypingMessage runs; meanwhile taps, long presses and drag intents are suppressed.
     */
    private var isTyping = false
    /**
     * Set when MyItemAnimator starts an add animation and cleared on its end or cancel, so a tap
     * cannot request another message while one is fading in.
     */
    private var isMessageAnimating = false

    constructor(context : Context, attributeSet : AttributeSet) : super(context, attributeSet)

    init {
        // Inflates view_reader into this layout so the findViewById lookups below resolve against
        // it.
        inflate(context, R.layout.view_reader, this)

        keepScreenOn = true

        findViewById<LockableRecyclerView>(R.id.listMessages).apply {

            // The custom animator fades revealed items in and maintains isMessageAnimating and the
            // touch lock.
            itemAnimator = MyItemAnimator()

            // Smooth scrolls from this layout manager take a fixed time per step regardless of
            // distance, so each reveal scroll is short.
            layoutManager = SlowerLinearLayoutManager(context)

            val gestureDetector =
                GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onLongPress(e: MotionEvent) {

                        MiscHelper.debug("Raph long press $lockTouches")
                        // Long press only forwards when the list cannot scroll further up, i.e.
                        // sits at its top, and nothing is animating, typing or ended; the intent
                        // carries the current revealed count.
                        if (!findViewById<LockableRecyclerView>(R.id.listMessages).canScrollVertically(-1) && !isMessageAnimating && !isTyping && !storyEnded)
                            listMessagesAdapter?.numberOfMessagesToShow?.let {
                                intentListener.forwardIntent(ReaderLongPress(it))
                            }
                    }

                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        MiscHelper.debug("Raph onSingleTapUp")
                        // A tap while animating, typing or after the end returns false so the
                        // gesture is not consumed; otherwise it forwards ReaderSingleTap with the
                        // revealed count and returns true, even when no adapter exists yet.
                        if (!(isMessageAnimating || isTyping || storyEnded))
                            listMessagesAdapter?.numberOfMessagesToShow?.let {
                                intentListener.forwardIntent(ReaderSingleTap(it))
                            }
                        else
                            return false
                        return true
                    }

                })

            // Every touch is fed to the gesture detector, but false is returned so the
            // RecyclerView still handles the event and can scroll normally.
            setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                return@setOnTouchListener false
            }

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    when (newState) {
                        // Reaching idle clears the touch lock, alongside the animator's end and
                        // cancel callbacks.
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            MiscHelper.debug("Raph idle")
                            findViewById<LockableRecyclerView>(R.id.listMessages).apply {
                                lockTouches = false
                            }
                        }
                        // A user drag sends ReaderScrolling unless a message is fading in or a
                        // typing placeholder is showing.
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            if (!isMessageAnimating && !isTyping)
                                intentListener.forwardIntent(ReaderScrolling)
                        }
                    }
                }

                // Once there is content above the viewport, later add animations use the longer
                // 150 ms start delay instead of 10 ms; withDelay is only ever set to true in this
                // file.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (recyclerView.canScrollVertically(-1)) {
                        (itemAnimator as MyItemAnimator).withDelay = true
                    }
                }
            })
        }
        // The frame's close and episode controls map to GoToDashboard and OpenEpisodes intents.
        findViewById<ReaderFrameView>(R.id.readerFrame).setOnCloseListener { intentListener.forwardIntent(GoToDashboard) }
        findViewById<ReaderFrameView>(R.id.readerFrame).setOnEpisodeListener { intentListener.forwardIntent(OpenEpisodes()) }
    }

    fun setIntentListener(listener: IntentListener) {
        intentListener = listener
    }

    /**
     * Starts reading with startingAt messages revealed by resetting storyEnded, styling the
     * screen, building a new adapter, jumping to the last revealed item, wiring audio, then
     * checking for a typing placeholder. Example: startingAt = 5 jumps without animation to
     * position 4, the fifth item.
     */
    fun readStory(
        parentWidth: Int,
        story: NewStory,
        messages: List<Message>,
        stylesheet: StoryStylesheet,
        startingAt: Int,
        isFTUX: Boolean,
        startAudio: Boolean
    ) {
        show()
        storyEnded = false
        setReaderStyle(story, stylesheet)

        // The tap tutorial is shown only for first-time use; the next showNextMessage hides it.
        if (isFTUX) findViewById<TextView>(R.id.tapTutorial).show()

        // Messages are copied into a new ArrayList so removeTypingMessage can delete items without
        // altering the caller's list.
        listMessagesAdapter = StoryMessageAdapter(
            parentWidth = parentWidth,
            story = story,
            messages = ArrayList(messages),
            stylesheet = stylesheet,
            listener = this,
            isFromDiscover = false
        ).apply {
            this.numberOfMessagesToShow = startingAt
        }

        findViewById<LockableRecyclerView>(R.id.listMessages).apply {
            adapter = listMessagesAdapter
            scrollToPosition(startingAt - 1)
        }

        // The audio toggle is shown and made clickable only for stories with a sound file URL;
        // each click forwards AudioClick with the revealed count at click time.
        if (story.audio?.soundFileUrl != null) {
            findViewById<ConstraintLayout>(R.id.audioToggle).show()

            findViewById<ConstraintLayout>(R.id.audioToggle).setOnClickListener {
                intentListener.forwardIntent(AudioClick(listMessagesAdapter!!.numberOfMessagesToShow))
            }
        }
        // The adapter was assigned just above, so the !! cannot throw here.
        if (startAudio) {
            intentListener.forwardIntent(AudioClick(listMessagesAdapter!!.numberOfMessagesToShow))
        }

        // Starting on a typing placeholder schedules its removal the same way a reveal does.
        removeTypingIfNeeded()
    }

    /**
     * Reveals messages up to showMessageNumber. The list only grows when showMessageNumber is at
     * least the adapter's current itemCount. Example: with itemCount 6, a call with 6 sets the
     * count, inserts at 6, scrolls to the new last item and pauses older videos, while a call with
     * 5 returns early and skips the typing check.
     */
    fun showNextMessage(showMessageNumber: Int) {
        findViewById<RelativeLayout>(R.id.audioStoriesLayout).hide()

        findViewById<LockableRecyclerView>(R.id.listMessages).apply {
            // Touches stay locked until the add animation ends or is cancelled, or the list
            // reaches idle.
            lockTouches = true
        }
        findViewById<TextView>(R.id.tapTutorial).hide()
        listMessagesAdapter?.let { adapter ->
            Log.d("MVI", "showNextMessage " + showMessageNumber + "  currentCount:" + adapter.itemCount)
            if (showMessageNumber >= adapter.itemCount) {
                adapter.numberOfMessagesToShow = showMessageNumber

                // The single insert notification at showMessageNumber is what lets MyItemAnimator
                // fade the new item in.
                adapter.notifyItemInserted(showMessageNumber)
                findViewById<LockableRecyclerView>(R.id.listMessages).smoothScrollToPosition(adapter.itemCount - 1)
                // Earlier video messages are paused whenever a new message is revealed.
                adapter.pausePreviousVideos()
            } else return
        }
        removeTypingIfNeeded()
    }

    /**
     * If the last revealed item is a typing placeholder, sets isTyping and asks the listener to
     * remove it after its isTypingIntroDuration, with 2 used when that is zero or negative. The
     * removal returns through removeTypingMessage. Example: with 7 revealed, position 6 is
     * checked.
     */
    private fun removeTypingIfNeeded() {

        listMessagesAdapter?.let { adapter ->
            if (adapter.getItemViewType(adapter.numberOfMessagesToShow - 1) == MessageViewType.TYPING.type) {
                isTyping = true
                val isTypingDuration =
                    adapter.messages[adapter.numberOfMessagesToShow - 1].isTypingIntroDuration.takeIf { it > 0 }
                        ?: 2f
                intentListener.forwardIntent(
                    RemoveTypingMessage(
                        adapter.numberOfMessagesToShow - 1,
                        isTypingDuration
                    )
                )
            }
        }
    }

    /**
     * Deletes the placeholder from the adapter's copied list and notifies the removal. An
     * out-of-range index leaves the list untouched, but isTyping is cleared either way so gestures
     * resume.
     */
    fun removeTypingMessage(index: Int) {
        listMessagesAdapter?.let { adapter ->
            MiscHelper.debug("remove typing message at pos: $index")
            if (index >= 0 && index < adapter.messages.size) {
                adapter.messages.removeAt(index)
                adapter.notifyItemRemoved(index)
            }
        }
        isTyping = false
    }

    /**
     * Audio has started: hides the download progress, shows the autoplay button in its pause state
     * and switches the toggle icon to on.
     */
    fun showAudioPlaying() {
        findViewById<RelativeLayout>(R.id.audioStoriesLayout).hide()
        showAutoReadButton()

        switchOnAudioToggle()
    }


    /**
     * Shows the audio download ring, sets its maximum on every call and animates the fill to
     * progress over 500 ms.
     */
    fun updateProgress(progress: Float, max: Float) {
        findViewById<RelativeLayout>(R.id.audioStoriesLayout).show()

        findViewById<CircularProgressBar>(R.id.audioDownloadPBar).progressMax = max
        findViewById<CircularProgressBar>(R.id.audioDownloadPBar).setProgressWithAnimation(
            progress,
            500
        )
    }

    /**
     * Null before readStory; the autoplay click handler uses this so it sends nothing without an
     * adapter.
     */
    fun getMessagesCount(): Int? {
        return listMessagesAdapter?.numberOfMessagesToShow
    }

    /**
     * Hides the autoplay button and shows the muted toggle icon.
     */
    fun showAudioStopped() {
        findViewById<ResizingButton>(R.id.playPauseBtn).hide()
        switchOffAudioToggle()
    }

    private fun switchOffAudioToggle() {
        findViewById<ImageView>(R.id.audioToggleIcon).setImageDrawable(
            resources.getDrawable(R.drawable.audio_icon_muted)
        )
    }

    private fun switchOnAudioToggle() {
        findViewById<ImageView>(R.id.audioToggleIcon).setImageDrawable(
            resources.getDrawable(R.drawable.audio_icon_on)
        )
    }

    /**
     * Looks up the stylesheet's tutorial font by resource name. getIdentifier returns 0 when no
     * font resource has that name, and takeIf then keeps the default typeface. Colors are applied
     * next, and the story's background image is loaded only when the stylesheet asks for it and a
     * file name is set.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private fun setReaderStyle(story: NewStory, stylesheet: StoryStylesheet) {

        Integer.valueOf(
            resources.getIdentifier(stylesheet.tapAnywhereTutorialFont, "font", context.packageName)
        ).takeIf { it > 0 }?.let { tutorialFont ->
            Log.d("Font", "Tutorial font: ${stylesheet.tapAnywhereTutorialFont}")
            findViewById<TextView>(R.id.tapTutorial).typeface =
                ResourcesCompat.getFont(context, tutorialFont)
        }
        findViewById<TextView>(R.id.tapTutorial).setTextColor(stylesheet.tapAnywhereTutorialColor)
        findViewById<ImageView>(R.id.readerBackground).setBackgroundColor(stylesheet.backgroundColor)

        if (stylesheet.shouldUseBackgroundImage && !story.backgroundImageFile.isNullOrEmpty()) {

            // The loaded drawable becomes the ImageView's image, drawn over the background color
            // set above; onLoadCleared leaves the last image in place.
            Glide.with(this).load(story.backgroundImageFile).into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    findViewById<ImageView>(R.id.readerBackground).setImageDrawable(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
        }
    }

    /**
     * Marks the story ended, which stops tap intents. Free stories get back the close button the
     * frame may have hidden. The next story is handed to the adapter, and the last item is rebound
     * and scrolled to.
     */
    fun showStoryEnd(nextStory: NewStory, isFree: Boolean) {
        storyEnded = true
        if (isFree) findViewById<ReaderFrameView>(R.id.readerFrame).showCloseBtn()

        listMessagesAdapter?.let { adapter ->
            adapter.setStoryEnd(nextStory)
            adapter.notifyItemChanged(adapter.itemCount - 1)
            findViewById<LockableRecyclerView>(R.id.listMessages).smoothScrollToPosition(adapter.itemCount - 1)
        }
    }

    /**
     * Shows the paywall timer, whose speed-up action forwards SpeedUp(PaywallType.TIMER), and
     * locks list touches; the callback given to setTimer calls hideTimer, and a scroll reaching
     * idle also clears the lock.
     */
    fun showTimer(timeLeft: Long) {
        findViewById<ReaderTimerView>(R.id.readerTimer).show()
        findViewById<ReaderTimerView>(R.id.readerTimer).setSpeedUpTimeListener {
            intentListener.forwardIntent(
                SpeedUp(
                    PaywallType.TIMER
                )
            )
        }
        findViewById<ReaderTimerView>(R.id.readerTimer).setTimer(timeLeft) {
            hideTimer()
        }

        findViewById<LockableRecyclerView>(R.id.listMessages).apply {
            lockTouches = true
        }
    }

    fun hideTimer() {
        findViewById<ReaderTimerView>(R.id.readerTimer).hide()
        findViewById<LockableRecyclerView>(R.id.listMessages).apply {
            lockTouches = false
        }
    }

    /**
     * Shows the autoplay button in its pause state; a click forwards PlayPauseTap with the
     * revealed count, or nothing before readStory.
     */
    fun showAutoReadButton() {
        findViewById<ResizingButton>(R.id.playPauseBtn).show()
        findViewById<ResizingButton>(R.id.playPauseBtn).setBackgroundResource(R.drawable.autoplay_pause)
        findViewById<ResizingButton>(R.id.playPauseBtn).setOnClickListener { getMessagesCount()?.let { messageCount -> intentListener.forwardIntent(PlayPauseTap(messageCount)) } }
    }

    /**
     * Only swaps the button image; any click handler set earlier by showAutoReadButton stays in
     * place.
     */
    fun showPausedButton() {
        findViewById<ResizingButton>(R.id.playPauseBtn).show()
        findViewById<ResizingButton>(R.id.playPauseBtn).setBackgroundResource(R.drawable.autoplay_play)
    }

    fun hideAutoReadButton() {
        findViewById<ResizingButton>(R.id.playPauseBtn).hide()

    }

    /**
     * Searches from the last revealed message (index count - 1) up to but excluding the final
     * message for the first chargeable one, and passes the relative index minus one to
     * addMessageCount. Example: with 4 revealed and the first chargeable message at index 8, the
     * sublist starts at 3, the match is at 5, and 4 is passed on. A result of -1 (match right at
     * the start) or -2 (no match) changes nothing.
     */
    fun goToMessageBeforePaywall() {
        listMessagesAdapter?.let { adapter ->
            val nextWarningPosition =
                adapter.messages.subList(
                    adapter.numberOfMessagesToShow - 1,
                    adapter.messages.size - 1
                ).indexOfFirst { it.isChargeable == true } - 1
            if (nextWarningPosition >= 0) {
                adapter.addMessageCount(nextWarningPosition)
                adapter.notifyItemInserted(adapter.numberOfMessagesToShow)
                findViewById<LockableRecyclerView>(R.id.listMessages).smoothScrollToPosition(adapter.itemCount - 1)
            }
        }
    }

    private fun goToEndOfStory() {
        listMessagesAdapter?.let { adapter ->
            adapter.addAllMessages()
            adapter.notifyItemInserted(adapter.numberOfMessagesToShow)
            findViewById<LockableRecyclerView>(R.id.listMessages).smoothScrollToPosition(adapter.itemCount - 1)
        }
    }


    /**
     * Rebinds every item and scrolls to the last one; showStoryUnlocked relies on this to redraw
     * items after unlocking.
     */
    fun refreshMessages() {
        listMessagesAdapter?.let { adapter ->
            adapter.notifyDataSetChanged()
            findViewById<LockableRecyclerView>(R.id.listMessages).smoothScrollToPosition(adapter.itemCount - 1)
        }
    }

    fun showStoryUnlocked() {
        refreshMessages()
        // When the audio toggle is visible, its top constraint is replaced with one to the
        // parent's top, using a 12 dp margin inside readerBackgroundLayout.
        if (findViewById<ConstraintLayout>(R.id.audioToggle).isVisible()) {

            ConstraintSet().apply {
                //This is done to make the audioToggle layout be also setup in the right location
                clone(findViewById<ConstraintLayout>(R.id.readerBackgroundLayout))

                clear(R.id.audioToggle, ConstraintSet.TOP)

                connect(
                    R.id.audioToggle,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP
                )

                setMargin(R.id.audioToggle, ConstraintSet.TOP, 12.dpToPx(context))

                applyTo(findViewById<ConstraintLayout>(R.id.readerBackgroundLayout))
            }
        }
    }

    fun stopVideo() {
        listMessagesAdapter?.stopAllVideos()
    }

    /**
     * Called from adapter items, which exist only after readStory sets the adapter. Uses the same
     * animation, typing and end gate as the gesture detector, but without the list-at-top check.
     */
    override fun longPressNext() {
        if (!(isMessageAnimating || isTyping || storyEnded))
            intentListener.forwardIntent(ReaderLongPress(listMessagesAdapter!!.numberOfMessagesToShow))
    }

    /**
     * Same gate as the gesture detector's single tap, sending the revealed count.
     */
    override fun tapNext() {
        if (!(isMessageAnimating || isTyping || storyEnded))
            intentListener.forwardIntent(ReaderSingleTap(listMessagesAdapter!!.numberOfMessagesToShow))
    }

    override fun goToNextStory(story: NewStory) {
        intentListener.forwardIntent(GoToNextStory(story))
    }

    override fun showShare() {
        intentListener.forwardIntent(ShareClick)
    }

    override fun imageTapToSubscribe() {
        intentListener.forwardIntent(ImageTapToSubscribe)
    }

    /**
     * These direction latches make each nested scroll send at most one ReaderScrollDown or
     * ReaderScrollUp per change of direction; onStopNestedScroll resets both.
     */
    private var scrollDown = false
    private var scrollUp = false

    /**
     * Accepts every nested scroll on any axis so the pre-scroll callback below receives the list's
     * scroll deltas.
     */
    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        super.onStartNestedScroll(child, target, nestedScrollAxes, type)
        return true
    }

    /**
     * A downward delta above 10 px sends ReaderScrollDown once. An upward delta below -10 px sends
     * ReaderScrollUp once, but only while the list can still scroll down, that is, not at its
     * bottom. Example: dy 25 fires down, then dy -15 fires up and re-arms down. Deltas are passed
     * to super unconsumed.
     */
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        if (dy > 10 && !scrollDown) {
            intentListener.forwardIntent(ReaderScrollDown)
            scrollDown = true
            scrollUp = false
        } else if (findViewById<LockableRecyclerView>(R.id.listMessages).canScrollVertically(1) && dy < -10 && !scrollUp) {
            intentListener.forwardIntent(ReaderScrollUp)
            scrollUp = true
            scrollDown = false
        }
        super.onNestedPreScroll(target, dx, dy, consumed, type)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        scrollDown = false
        scrollUp = false
        super.onStopNestedScroll(target, type)
    }

    /**
     * Replaces the library's add animation with a 150 ms linear fade that starts after 10 ms, or
     * after 150 ms once withDelay is set. It wraps DefaultAddAnimatorListener so the base animator
     * still gets its start, end and cancel callbacks, and on end or cancel it clears
     * isMessageAnimating and unlocks list touches.
     */
    inner class MyItemAnimator : FadeInAnimator() {
        var withDelay = false
        override fun animateAddImpl(holder: RecyclerView.ViewHolder) {

            // Set before the start delay, so taps arriving during the delay are already blocked.
            isMessageAnimating = true

            MiscHelper.debug("Animation add fade in anim with delay:$withDelay")
            holder.itemView.animate()
                .alpha(1f)
                .setDuration(150)
                .setInterpolator(LinearInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    val defaultListener = DefaultAddAnimatorListener(holder)

                    override fun onAnimationStart(animation: Animator) {
                        defaultListener.onAnimationStart(animation)
                        MiscHelper.debug("Animation fade in  onAnimationStart")
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        defaultListener.onAnimationCancel(animation)
                        isMessageAnimating = false
                        findViewById<LockableRecyclerView>(R.id.listMessages).apply {
                            lockTouches = false
                        }
                        MiscHelper.debug("Animation cancelled")
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        defaultListener.onAnimationEnd(animation)
                        findViewById<LockableRecyclerView>(R.id.listMessages).apply {
                            lockTouches = false
                        }
                        isMessageAnimating = false
                        MiscHelper.debug("Raph Animation ends")
                    }
                }).setStartDelay(if (!withDelay) 10 else 150).start()
        }
    }
}
