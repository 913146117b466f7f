/*
 * Hosts the home preview feed: it sends user actions to the shared FeedViewModel as intents and
 * renders each FeedState it gets back. render routes playback states to the feed list and
 * navigation states to the genre overlay, the story screen or the paywall. Each ShowFeedState
 * replaces the adapter with a fresh one, while ShowNextPageState appends to the current one. The
 * window is marked secure while the fragment's view is created.
 */
package tv.zalbevik.hooked.features.feed

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.feed_fragment.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.StoryType
import tv.zalbevik.hooked.core.IFragment
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.common.PreviewPagerSnapHelper
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.features.story.StoryActivity

/**
 * Request code for the story screen; openStory passes the same value 303 as a literal.
 */
const val ACTIVITY_OPEN_STORY = 303

class PreviewFeedFragment : IFragment<FeedIntent, FeedState, FeedViewModel>(), IntentListener {

    private val genresFragment = GenresFragment()
    private val analytics: Analytics by inject()
    private val preferences: SharedPreferences by inject()
    /**
     * Set in onCreateView so that the first onResume after creation skips the display tracking.
     */
    private var isFragmentCreation = false
    override val viewModel: FeedViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        isFragmentCreation = true
        return inflater.inflate(R.layout.feed_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emitIntent(InitializeFeed)
        // The feed list reports its own intents back through this fragment as the IntentListener.
        feedList.setIntentListener(this)
        feedList.layoutManager = LinearLayoutManager(context)
        PreviewPagerSnapHelper().attachToRecyclerView(feedList)
        genreSelector.setOnClickListener { emitIntent(GenreClick) }
    }

    override fun onResume() {
        super.onResume()
        if (isFragmentCreation) {
            isFragmentCreation = false
            return
        }
        // Only resumes after the first one count as the feed being displayed again; showFeed
        // tracks the display itself.
        analytics.trackHomeFeedDisplayed()
    }

    override fun onPause() {
        super.onPause()
        feedList.pauseCurrentPreview(true)
    }

    /**
     * Each state is handed to one target; states not listed here are ignored.
     */
    override fun render(state: FeedState) {
        when (state) {
            is ShowFeedState -> showFeed(state.stories, state.genre)
            is OpenStoryState -> openStory(state.story, state.fromPosition, state.startingMessage, state.autoRead, state.withAudio)
            is ShowGenres -> showGenres()
            is CloseGenresState -> closeGenres()
            is StartVideoPreview -> feedList.startPreview(state.position, state.fromPosition, state.isPaused)
            is StartTextPreview -> feedList.startTextPreview(state.position, state.story, state.messages, state.stylesheet, state.fromMessage, state.isPaused)
            is TextPreviewLoadingState -> feedList.loadingTextPreview(state.position)
            is ShowNextPageState -> showNext(state.stories)
            is StopPreviews -> feedList.releasePlayer()
            is UnmuteFeed -> feedList.unmuteFeed()
            is PlayAudio -> feedList.playAudio(state.position, state.story, state.currentMessageNumber, state.hasChangedPreview)
            is AudioDownloadStarted -> feedList.audioDownloadStarted(state.position)
            is ResumeTextWithoutAudio -> feedList.resumeTextWithoutAudio(state.position, state.story, state.currentMessageNumber)
            is ShowSaved -> {
                analytics.trackWatchLater(state.story.uid)
                feedList.showSaved(state.story, state.position)
            }
            is ShowUnSaved -> {
                analytics.trackWatchLaterUnselected(state.story.uid)
                feedList.showUnSaved(state.story, state.position)
            }
            else -> {}
        }
    }

    /**
     * A new adapter is built from a copy of the stories, so the header entry it inserts does not
     * change the state's list.
     */
    private fun showFeed(stories: java.util.ArrayList<NewStory>, genre: Genre) {
        closeGenres()
        genreSelector.text = resources.getText(genre.title)
        feedList.releasePlayer()
        feedList.adapter =
            PreviewFeedAdapter(ArrayList<NewStory?>(stories), {
                // A story with a trailer video URL opens from position 0; otherwise it continues
                // from the current player position, so a preview at 12000 opens at 12000.
                val position = if (it.trailer?.availableVideoUrl != null) {
                    0L
                } else {
                    feedList.getPlayerPosition()
                }
                emitIntent(SelectStory(it, position))
                // Analytics records the player position even when 0 was sent to the view model.
                analytics.trackForceFullScreen(
                    it.uid,
                    StoryType.VIDEO,
                    feedList.getPlayerPosition()
                )
            }, { position, story, remove ->
                if (remove) {
                    emitIntent(UnSaveForLater(position, story))
                } else {
                    emitIntent(SaveForLater(position, story))
                }
            })
        // Snapping waits for the next layout pass so the new adapter's rows exist first.
        feedList.post {
            feedList?.snapToTop()
        }
        analytics.trackHomeFeedDisplayed()
    }

    private fun showGenres() {
        feedList.pauseCurrentPreview()
        // Adding a fragment that is already added would throw, so repeated ShowGenres states add
        // the overlay only once.
        if (!genresFragment.isAdded) {
            activity?.supportFragmentManager?.beginTransaction()
                ?.setCustomAnimations(
                    R.anim.fade_in_home, R.anim.fade_out_home,
                    R.anim.fade_in_home, R.anim.fade_out_home
                )?.add(R.id.feedContainer, genresFragment)?.commit()
        }
    }

    /**
     * Removal runs even when the overlay is not shown, because showFeed calls it on every feed
     * update.
     */
    private fun closeGenres() {
        activity?.supportFragmentManager?.apply {
            beginTransaction().remove(genresFragment).commit()
        }
    }

    private fun openStory(
        story: NewStory,
        fromPosition: Long?,
        startingMessage: Int?,
        autoRead: Boolean = false,
        withAudio: Boolean
    ) {
        feedList.pauseCurrentPreview(true)
        // Without access to the content, the paywall opens instead of the story.
        if (story.canAccessContent(preferences)) {
            activity?.apply {
                with(android.content.Intent(this, StoryActivity::class.java)) {
                    putExtra("storyId", story.id)
                    putExtra("fromDiscover", true)
                    putExtra("autoRead", autoRead)
                    putExtra("withAudio", withAudio)
                    putExtra(
                        "navigationContext",
                        NavigationContext.CHANNEL
                    )
                    // The start position is sent only when above 0, and the message number only
                    // when above 1, so null, 0 or message 1 leave the story screen's defaults.
                    if (fromPosition != null && fromPosition > 0) {
                        putExtra("fromPreviewPosition", fromPosition)
                    }
                    if (startingMessage != null && startingMessage > 1) {
                        putExtra("messageNumber", startingMessage)
                    }
                    // Launched from the activity, so the result arrives in the activity's
                    // onActivityResult rather than this fragment's.
                    this@apply.startActivityForResult(this, 303)
                }
                this@apply.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        } else {
            showPaywall(PaywallType.RESTRICTED_CONTENT, story)
        }
    }

    /**
     * Started from the fragment with request code 101; the last argument is false when the story
     * has no video.
     */
    private fun showPaywall(type: PaywallType, story: NewStory) {
        context?.also {
            startActivityForResult(
                PaywallActivity.newIntent(
                    it,
                    type,
                    story.uid,
                    story.video?.hasMultipleVideoPaywalls() == true
                ),
                101
            )
        }
    }

    /**
     * A page arriving while the adapter is not a PreviewFeedAdapter is dropped.
     */
    private fun showNext(stories: java.util.ArrayList<NewStory>) {
        (feedList.adapter as? PreviewFeedAdapter)?.addData(stories)
    }
}
