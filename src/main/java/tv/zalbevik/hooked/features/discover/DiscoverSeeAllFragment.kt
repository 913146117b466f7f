/*
 * Shows a grid of stories for either a discover section or a genre, driven by a view model shared
 * with the host activity. onViewCreated reads the fragment arguments and emits an initializing
 * intent. The view model answers with states, which render turns into a filled grid, appended
 * pages, progress display or a story launch. In section mode, a scroll listener also asks for the
 * next page as the user nears the end of the list. Picking a story checks access through the
 * injected preferences, then starts either StoryActivity or the paywall.
 */
package tv.zalbevik.hooked.features.discover

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.IFragment
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.common.EqualSpaceItemDecoration
import tv.zalbevik.hooked.core.common.dpToPx
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.features.story.StoryHelper

class DiscoverSeeAllFragment: IFragment<DiscoverIntent, DiscoverState, DiscoverViewModel>() {

    /**
     * sharedViewModel scopes the instance to the host activity, so every fragment of that activity
     * using it sees the same DiscoverViewModel and its state.
     */
    private val viewModelInstance: DiscoverViewModel by sharedViewModel()

    override val viewModel: DiscoverViewModel
        get() = viewModelInstance

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_see_all_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val backButton = view.findViewById<ImageView>(R.id.backBtn)

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        // Arguments are required, and a missing bundle throws here. The presence of GENRE_ID
        // selects the mode: without it the fragment is in section mode, and section id, title and
        // layout must all be present or the !! calls throw.
        val bundle = this.arguments!!
        val genreId = bundle.getString(GENRE_ID)

        if (genreId == null) {
            val sectionId = bundle.getString(SECTION_ID)!!
            val sectionTitle = bundle.getString(SECTION_TITLE)!!
            val sectionLayout = bundle.getString(SECTION_LAYOUT)!!

            emitIntent(InitializeSeeAll(sectionTitle, sectionId, sectionLayout))

            // Register on scroll listener to emit paging event
            view.findViewById<RecyclerView>(R.id.listStories).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Runs on each scroll state change, not on every scrolled pixel. Paging is skipped
                // until the adapter holds at least 25 stories.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    val list = view.findViewById<RecyclerView>(R.id.listStories)
                    val adapter = list.adapter as GridStoriesAdapter?
                    adapter?.let {
                        if (it.itemCount < 25) {
                            return // wait until the list contains enough items for paging
                        }

                        val layoutManager = view.findViewById<RecyclerView>(R.id.listStories).layoutManager
                        val lastVisibleItemIndex =
                            (layoutManager as GridLayoutManager).findLastCompletelyVisibleItemPosition()

                        // trigger on any item closer to the last
                        if (lastVisibleItemIndex > it.itemCount - 6) {
                            emitIntent(Paginate(sectionId, it.stories[it.itemCount - 1].id))
                        }
                    }
                }
            })
        } else {
            // discover sections with genre grids
            val genreName = bundle.getString(GENRE_NAME)!!
            emitIntent(InitializeGenreResults(genreName, genreId))
        }
    }

    override fun render(state: DiscoverState) {
        when (state) {
            is ShowSeeAllStories -> {
                // Shows the initial result list: hides the spinner, sets the title, then builds
                // the grid.
                hide(requireView().findViewById(R.id.layoutProgressBar))

                requireView().findViewById<TextView>(R.id.title).text = state.sectionTitle

                val recyclerView = requireView().findViewById<RecyclerView>(R.id.listStories)

                // The decoration stays on the RecyclerView across renders, so this guard keeps the
                // spacing from stacking when the state is rendered again.
                if (recyclerView.itemDecorationCount == 0) {
                    recyclerView.addItemDecoration(EqualSpaceItemDecoration(8.dpToPx(context!!)))
                }

                // A fresh adapter is built from the state's stories on every render. Its click
                // callback picks the selection intent: a null layout means search, a null or empty
                // section id means genre, and anything else is a section pick.
                recyclerView.adapter = GridStoriesAdapter(state.stories) {
                    when {
                        state.layout == null -> emitIntent(SeeAllSelectStoryFromSearch(it, state.sectionTitle))
                        state.sectionId.isNullOrEmpty() -> emitIntent(SeeAllSelectStoryFromGenre(it, state.sectionTitle, state.layout))
                        else -> emitIntent(SeeAllSelectStory(it, state.sectionId, state.sectionTitle, state.layout))
                    }
                }

                show(requireView().findViewById(R.id.listStories))
            }
            is SeeAllOpenStory -> openStory(
                state.story,
                state.sectionId,
                state.sectionTitle,
                state.layout
            )
            is SeeAllOpenStoryFromSearch -> openStoryFromSearch(state.story, state.terms)
            is SeeAllOpenStoryFromGenre -> openStoryFromGenre(state.story, state.genre)
            is SeeAllLoading -> show(requireView().findViewById(R.id.layoutProgressBar))
            is ShowNextStories -> showNextStories(state.stories)
            is Ignore -> hide(requireView().findViewById(R.id.layoutProgressBar))
            // The discover tab's own states are rendered by DiscoverFragment.
            else -> {}
        }
    }

    /**
     * Appends a page to the existing adapter's list and redraws the whole grid. If no adapter is
     * set yet, the page is dropped.
     */
    private fun showNextStories(stories: List<NewStory>) {
        hide(requireView().findViewById(R.id.layoutProgressBar))

        val list = requireView().findViewById<RecyclerView>(R.id.listStories)
        val adapter = list.adapter as GridStoriesAdapter?

        adapter?.let {
            it.stories.addAll(stories)
            it.notifyDataSetChanged()
        }
    }

    private fun openStory(
        story: NewStory,
        sectionId: String?,
        sectionTitle: String?,
        layout: String?
    ) {
        // The flag is set before the access check, so it is set even when the paywall opens
        // instead of the story.
        StoryHelper.storyReload = true

        // Access is decided from the injected preferences, and stories that fail the check go to
        // the paywall.
        if (story.canAccessContent(preferences)) {
            activity?.also {
                analytics.trackDiscoverSelected(sectionTitle, layout, story.uid)
                // Extras carry the story uid, a start index of 0, the DISCOVER context and the
                // section id of the tapped section.
                val intent = Intent(it, StoryActivity::class.java).apply {
                    putExtra("storyUID", story.uid)
                    putExtra("storiesIndex", 0)
                    putExtra("navigationContext", NavigationContext.DISCOVER)
                    putExtra("sectionId", sectionId)
                }

                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        } else {
            showPaywall(PaywallType.RESTRICTED_CONTENT, story)
        }
    }

    /**
     * Unlike openStory, this reports a search-result selection and starts the story in the CHANNEL
     * context without a section id.
     */
    private fun openStoryFromGenre(story: NewStory, terms: String?) {
        StoryHelper.storyReload = true

        if (story.canAccessContent(preferences)) {
            activity?.also {
                analytics.trackSearchResultSelected("genre", null, terms, story.uid)

                val intent = Intent(it, StoryActivity::class.java).apply {
                    putExtra("storyUID", story.uid)
                    putExtra("navigationContext", NavigationContext.CHANNEL)
                    putExtra("storiesIndex", 0)
                }
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        } else {
            showPaywall(PaywallType.RESTRICTED_CONTENT, story)
        }
    }

    /**
     * Same flow as openStoryFromGenre, except that the story starts in the SEARCH context.
     */
    private fun openStoryFromSearch(story: NewStory, terms: String?) {
        StoryHelper.storyReload = true

        if (story.canAccessContent(preferences)) {
            activity?.also {
                analytics.trackSearchResultSelected("genre", null, terms, story.uid)

                val intent = Intent(it, StoryActivity::class.java).apply {
                    putExtra("storyUID", story.uid)
                    putExtra("storiesIndex", 0)
                    putExtra("navigationContext", NavigationContext.SEARCH)
                }
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        } else {
            showPaywall(PaywallType.RESTRICTED_CONTENT, story)
        }
    }

    /**
     * Opens the paywall for a result with request code 101. The last argument is false when the
     * story has no video, and nothing is opened while the fragment has no context.
     */
    private fun showPaywall(type: PaywallType, story: NewStory) {
        context?.also {
            val intent = PaywallActivity.newIntent(
                it,
                type,
                story.uid,
                story.video?.hasMultipleVideoPaywalls() ?: false
            )
            startActivityForResult(intent, 101)
        }
    }

    /**
     * Both are injected lazily, so they are resolved only on first use when a story is opened.
     */
    private val analytics: Analytics by inject()
    private val preferences: SharedPreferences by inject()
}
