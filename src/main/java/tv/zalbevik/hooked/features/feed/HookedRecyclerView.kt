/*
 * Drives feed previews in a RecyclerView over one injected ExoPlayer and reports user actions as
 * FeedIntent objects through an optional IntentListener. Scroll state changes run the flow:
 * dragging emits a snapshot of the item being left, and settling on a completely visible item
 * updates currentPosition, emits StorySnapped and asks for more items near the end. The public
 * start, pause and show methods look up the holder at an adapter position and return quietly if it
 * is not laid out. They then dispatch on video or text holder type, and the start and loading
 * methods first reset every attached holder so only one preview uses the shared player.
 * currentPosition and isAudioOn are shared between scroll handling and the listener lambdas handed
 * to holders.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.R

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlayer
import com.solbemex.storystylesheet.StoryStylesheet
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.models.Message

class HookedRecyclerView(context: Context, attributeSet: AttributeSet) :
    RecyclerView(context, attributeSet), KoinComponent {

    private val TAG = javaClass.simpleName

    private val player: ExoPlayer by inject()

    private var intentListener: IntentListener? = null

    /**
     * Starts at 1, and a settled index of 0 is mapped to 1, so position 0 is never treated as the
     * current story; snapToTop resets it to 1 as well.
     */
    private var currentPosition = 1

    /**
     * Filled in init from the display width and height respectively.
     */
    private val videoSurfaceDefaultHeight: Int
    private val screenDefaultHeight: Int

    /**
     * Starts false to match the zero volume set in init, and is flipped by unmuteFeed and the
     * audio-click lambdas.
     */
    private var isAudioOn: Boolean = false

    /**
     * Returns false when the holder is not laid out; otherwise the cast assumes the adapter only
     * produces PreviewViewHolder instances and throws for any other type.
     */
    private fun getPausedStatus(position: Int): Boolean {
        val itemView = findViewHolderForAdapterPosition(position)
        if (itemView == null) {
            return false
        }

        return (itemView as PreviewViewHolder).isPaused
    }

    /**
     * Sets volume 1 on the shared player and switches each currently attached video holder to its
     * unmuted button; holders bound after this call are not touched here.
     */
    fun unmuteFeed() {
        isAudioOn = true
        player.audioComponent?.volume = 1F
        val count = childCount
        if (count > 0) {
            for (i in 0 until count) {
                val holder: RecyclerView.ViewHolder = getChildViewHolder(getChildAt(i))
                if (holder is VideoPreviewViewHolder) {
                    holder.showUnmutedBtn()
                }
            }
        }
    }

    /**
     * Only resets the tracked position and emits StorySnapped if the adapter has a story at 1; it
     * does not scroll the list itself.
     */
    fun snapToTop() {
        currentPosition = 1
        val story = getStory(1)
        if (story != null) {
            intentListener?.emitIntent(
                StorySnapped(
                    position = currentPosition,
                    story = story
                )
            )
        }
    }

    fun setIntentListener(listener: IntentListener) {
        intentListener = listener
    }

    init {
        val display =
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val point = Point()
        display.getSize(point)
        videoSurfaceDefaultHeight = point.x
        screenDefaultHeight = point.y

        // The feed starts muted on the shared player.
        player.audioComponent?.volume = 0F

        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    // Captures the item being left: messageCount is null for non-text holders,
                    // isPaused is false if the holder is not laid out, and nothing is emitted when
                    // the adapter has no story at currentPosition.
                    SCROLL_STATE_DRAGGING -> {
                        Log.d(
                            TAG,
                            "onScrollStateChanged DRAGGING"
                        )
                        val messageCount = getCurrentMessageCount(currentPosition)
                        val story = getStory(currentPosition)

                        val isPaused = getPausedStatus(position = currentPosition)
                        if (story != null) {
                            intentListener?.emitIntent(
                                StartDraggingFeed(
                                    lastPosition = currentPosition,
                                    lastUID = story.uid,
                                    isPaused = isPaused,
                                    lastPreviewPosition = getPlayerPosition(),
                                    messageCount = messageCount
                                )
                            )
                        }
                    }
                    SCROLL_STATE_IDLE -> {
                        // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no item is
                        // fully visible, for example resting between two items; currentPosition
                        // then stays unchanged and nothing is emitted.
                        val index = getTopViewPosition()
                        if (index != null && index != RecyclerView.NO_POSITION) {
                            currentPosition = if (index == 0) {
                                1
                            } else {
                                index
                            }
                            val story = getStory(currentPosition)
                            if (story != null) {
                                intentListener?.emitIntent(
                                    StorySnapped(
                                        position = currentPosition,
                                        story = story
                                    )
                                )
                            }

                            // Request the next page when nearing the end of the list
                            val count = getItemCount()
                            // With 10 items, 10 - 3 = 7, so settling on position 8 or 9 emits
                            // NextPageFeed; it is emitted on every such settle and even when no
                            // story was found.
                            if (count != null && currentPosition > count - 3) {
                                intentListener?.emitIntent(NextPageFeed)
                            }
                        }
                    }
                }
            }
        })
    }

    private fun getTopViewPosition(): Int? {
        // The cast requires a LinearLayoutManager and throws if the layout manager is null or of
        // another type.
        val position = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        Log.d(TAG, "getTopViewPosition : $position")
        return position
    }

    private fun getItemCount(): Int? {
        return adapter?.itemCount
    }

    private fun getStory(position: Int): NewStory? {
        // A null adapter yields a null story; any adapter that is not a PreviewFeedAdapter makes
        // the cast throw.
        return (adapter as PreviewFeedAdapter?)?.getStory(position)
    }

    /**
     * Only text holders report a count, read from their PreviewReaderView; other holder types and
     * positions that are not laid out give null.
     */
    private fun getCurrentMessageCount(position: Int): Int? {
        val holder = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        if (holder != null && holder is TextPreviewViewHolder) {
            return holder.itemView.findViewById<PreviewReaderView>(R.id.textPreview).messagesCount
        }
        return null
    }

    /**
     * Reads the shared player, whichever item it is currently playing for.
     */
    fun getPlayerPosition(): Long {
        return player.currentPosition
    }

    fun audioDownloadStarted(position: Int) {
        val itemView = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        Log.d("MVI", "startPreview  $itemView")
        if (itemView == null) return

        if (itemView is TextPreviewViewHolder) {
            itemView.showDownload()
        }
    }

    /**
     * The holder gets the shared player and a callback that turns a selection into an auto-reading
     * SelectStory, with the audio flag taken from the selected story.
     */
    fun resumeTextWithoutAudio(position: Int, story: NewStory, currentMessage: Int) {
        val itemView = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        Log.d("MVI", "startPreview  $itemView")
        if (itemView == null) return

        if (itemView is TextPreviewViewHolder) {
            itemView.resumeTextWithoutAudio(
                player = player,
                story = story,
                messageNumber = currentMessage
            ) { selectedStory, messageIndex ->
                intentListener?.emitIntent(
                    SelectStory(
                        selectedStory,
                        startingMessage = messageIndex,
                        autoRead = true,
                        withAudio = shouldOpenWithAudio(selectedStory)
                    )
                )
            }
        }
    }

    fun showSaved(story: NewStory, position: Int) {
        val itemView = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        if (itemView == null) {
            return
        }

        // undoClicked true maps to UnSaveForLater, false to SaveForLater, using the position and
        // story the holder passes back.
        itemView.showSaved(story) { pos, savedStory, undoClicked ->
            intentListener?.emitIntent(
                if (undoClicked) UnSaveForLater(position = pos, story = savedStory) else SaveForLater(
                    position = pos,
                    story = savedStory
                )
            )
        }
    }

    fun showUnSaved(story: NewStory, position: Int) {
        val itemView = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        if (itemView == null) {
            return
        }

        // Same intent mapping as showSaved; only the holder method differs.
        itemView.showUnSaved(story) { pos, savedStory, undoClicked ->
            intentListener?.emitIntent(
                if (undoClicked) UnSaveForLater(position = pos, story = savedStory) else SaveForLater(
                    position = pos,
                    story = savedStory
                )
            )
        }
    }

    private fun shouldOpenWithAudio(story: NewStory): Boolean {
        // True only when the story has a non-blank sound URL and feed audio is on; a story with
        // null audio gives false even with audio on.
        return !story.audio?.soundFileUrl.isNullOrBlank() && isAudioOn
    }

    fun playAudio(position: Int, story: NewStory, currentMessage: Int, hasChangedPreview: Boolean) {
        val itemView = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        Log.d("MVI", "startPreview  $itemView")
        if (itemView == null) return

        if (itemView is TextPreviewViewHolder) {
            itemView.playAudio(
                player = player,
                story = story,
                currentMessage = currentMessage,
                hasChangedPreview = hasChangedPreview
            ) { selectedStory, messageIndex ->
                intentListener?.emitIntent(
                    SelectStory(
                        selectedStory,
                        startingMessage = messageIndex,
                        autoRead = true,
                        withAudio = shouldOpenWithAudio(selectedStory)
                    )
                )
            }
        }
    }

    /**
     * Every attached holder is reset before the target launches, so the shared player starts free.
     * Only video holders are launched here, and a text holder at this position stays reset.
     */
    fun startPreview(position: Int, fromPosition: Long?, isPaused: Boolean) {
        resetAllPreviews()

        val itemView = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        Log.d("MVI", "startPreview  $itemView")
        if (itemView == null) return

        // Flips isAudioOn only; it neither changes player volume nor emits an intent.
        val audioClick: () -> Unit = {
            if (isAudioOn) {
                isAudioOn = false
            } else {
                isAudioOn = true
            }
        }
        if (itemView is VideoPreviewViewHolder) {
            itemView.launchPreview(
                player,
                isPaused,
                fromPosition,
                { uid, timestamp ->
                    intentListener?.emitIntent(
                        SelectStory(
                            uid,
                            timestamp
                        )
                    )
                },
                audioClick
            )
        }
    }

    /**
     * Acts on currentPosition rather than a parameter: video holders receive the isOpeningStory
     * flag, text holders are handed the player to pause.
     */
    fun pauseCurrentPreview(isOpeningStory: Boolean = false) {
        val itemView = findViewHolderForAdapterPosition(currentPosition) as PreviewViewHolder?
        if (itemView == null) return

        when (itemView) {
            is VideoPreviewViewHolder -> {
                itemView.pause(isOpeningStory = isOpeningStory)
            }
            is TextPreviewViewHolder -> {
                itemView.pause(player)
            }
        }
    }

    fun startTextPreview(
        position: Int,
        story: NewStory,
        messages: List<Message>,
        stylesheet: StoryStylesheet,
        fromMessage: Int?,
        isPaused: Boolean
    ) {
        resetAllPreviews()

        val itemView = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        if (itemView == null) return

        // withAudio is computed from the story passed to startTextPreview, not from selStory.
        val startListener: (NewStory, Int) -> Unit = { selStory, messageIndex ->
            intentListener?.emitIntent(
                SelectStory(
                    selStory,
                    startingMessage = messageIndex,
                    autoRead = true,
                    withAudio = shouldOpenWithAudio(story)
                )
            )
        }
        // Flips isAudioOn and emits the matching intent with the holder's positions, so a click
        // while audio is on emits AudioOffClick and leaves audio off.
        val playListener: (NewStory, Int, Int) -> Unit = { selStory, fromPosition, toPosition ->
            if (isAudioOn) {
                isAudioOn = false
                intentListener?.emitIntent(
                    AudioOffClick(fromPosition, selStory, toPosition)
                )
            } else {
                isAudioOn = true
                intentListener?.emitIntent(
                    AudioOnClick(fromPosition, selStory, toPosition)
                )
            }
        }
        if (itemView is TextPreviewViewHolder) {
            // setUpPreview runs before launchPreview with the same listeners, so the holder is
            // configured before it starts.
            itemView.setUpPreview(
                story = story,
                messages = messages,
                stylesheet = stylesheet,
                fromMessage = fromMessage,
                select = startListener,
                audioClick = playListener
            )

            itemView.launchPreview(
                story,
                fromMessage,
                isPaused,
                startListener,
                playListener
            )
        }
    }

    fun loadingTextPreview(position: Int) {
        resetAllPreviews()

        val itemView = findViewHolderForAdapterPosition(position) as PreviewViewHolder?
        if (itemView == null) return

        if (itemView is TextPreviewViewHolder) {
            itemView.showLoading()
        }
    }

    /**
     * Visits attached children only. Video holders unbind the player; for each text holder the
     * shared player is stopped and reset before that holder stops its own preview, so the player
     * is stopped once per attached text holder.
     */
    private fun resetAllPreviews() {
        val count: Int = this.childCount
        if (count > 0) {
            for (i in 0 until count) {
                val holder: RecyclerView.ViewHolder = getChildViewHolder(getChildAt(i))
                when (holder) {
                    is VideoPreviewViewHolder -> {
                        holder.unBindPlayer()
                    }
                    is TextPreviewViewHolder -> {
                        player.playWhenReady = false
                        player.stop(true)
                        holder.stopPreview()
                    }
                }
            }
        }
    }

    /**
     * Stops all attached previews and leaves the player not set to play when ready.
     */
    fun releasePlayer() {
        resetAllPreviews()
        player.playWhenReady = false
    }
}
