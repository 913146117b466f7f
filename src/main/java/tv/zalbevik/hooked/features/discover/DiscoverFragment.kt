/*
 * Drives the Discover screen. It turns user input into intents sent with emitIntent: search bar
 * focus, typing, keyboard Done, the close button and taps in the adapters. It also turns each
 * DiscoverState passed to render into view changes. Three layers share one layout: the sections
 * list in discoverLayout, the suggestions panel and the search results grid. The panel and the
 * grid cross-fade over the sections list, whose scrolling is blocked and later allowed again
 * through its NoScrollLinearLayoutManager. The scroll listener and the overlays both set
 * searchBackground's alpha, and searchBackgroundAlpha holds the value to put back. Stories,
 * see-all lists and genres open through a fragment transaction, StoryActivity or the paywall.
 */
package tv.zalbevik.hooked.features.discover

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding4.widget.textChangeEvents

import java.util.concurrent.TimeUnit

import kotlin.math.absoluteValue

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.IFragment
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.common.EqualSpaceItemDecoration
import tv.zalbevik.hooked.core.common.dpToPx
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.isVisible
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.GenreSuggestion
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.PopularSearch
import tv.zalbevik.hooked.core.network.Section
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.features.story.StoryHelper

class DiscoverFragment : IFragment<DiscoverIntent, DiscoverState, DiscoverViewModel>() {
    private val preferences by inject<SharedPreferences>()
    private val analytics by inject<Analytics>()
    /**
     * Saved just before the suggestions overlay makes searchBackground opaque, and put back by
     * hideSuggestions and hideSearchResults. It stays 0 until suggestions are first shown, so
     * hiding results before that makes the background fully transparent.
     */
    private var searchBackgroundAlpha = 0f
    /**
     * Koin's sharedViewModel scopes the view model to the host activity, so other fragments of
     * that activity get the same instance and its states.
     */
    override val viewModel: DiscoverViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_discover, container, false)
        // Runs each time the view is created, so a rebuilt view tracks the event again.
        analytics.trackDiscoverDisplayed()
        return view
    }

    /**
     * Emits Initialize first, then attaches the focus, close, IME, debounced-text and analytics
     * listeners to the new view. The Disposable returned by subscribe is not stored, hence the
     * CheckResult suppression.
     */
    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emitIntent(Initialize)

        // Captured by the IME and TextWatcher callbacks below, it lets trackSearchInitiated fire
        // once per search. Done with a non-blank keyword resets it, so the next typed insertion
        // counts as a new search.
        var initiated = false

        requireView().findViewById<EditText>(R.id.searchInput).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            Log.d("FocusChange", "focus: $hasFocus")
            // Only gaining focus while the suggestions panel is hidden asks for suggestions.
            // Losing focus, or focusing again while the panel is open, emits nothing.
            if (hasFocus && !requireView().findViewById<View>(R.id.suggestionsLayout).isVisible()) {
                emitIntent(ClickSearchBar)
            }
        }

        // Both hide methods first put searchBackgroundAlpha back at once. Clearing the text then
        // makes the debounced stream below emit RemoveSearchResults about 500 ms later. The
        // TextWatcher sees count 0 for that clear, so it never counts as starting a search.
        requireView().findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            hideSearchResults()
            hideSuggestions()
            clearSearchInput()
        }
        requireView().findViewById<EditText>(R.id.searchInput).setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val keyword = v.text.toString()
                    if (!keyword.isBlank()) {
                        initiated = false
                        emitIntent(SearchKeyword(keyword))
                    }
                    // Done is consumed by returning true even for a blank keyword, so the keyboard
                    // hides either way. Other actions return false and keep their default
                    // handling.
                    val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.hideSoftInputFromWindow(v.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    true
                }
                else -> false
            }
        }

        // RxBinding's textChangeEvents emits the current text on subscribe and then every change,
        // so an empty bar yields RemoveSearchResults 500 ms after setup. debounce passes only the
        // last value after 500 ms of quiet, so typing "cat" quickly yields one
        // SearchKeyword("cat"). Done can send the same keyword directly and the debounced one may
        // follow. debounce emits on RxJava's computation scheduler by default, so emitIntent here
        // runs off the main thread.
        requireView().findViewById<TextView>(R.id.searchInput).textChangeEvents()
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribe {
                if (it.text.isNotBlank()) {
                    emitIntent(SearchKeyword(it.text.toString()))
                } else {
                    emitIntent(RemoveSearchResults)
                }
            }

        requireView().findViewById<EditText>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(input: Editable?) {}

            override fun beforeTextChanged(input: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(input: CharSequence?, start: Int, before: Int, count: Int) {
                // count > before means characters were added: typing "a" into "" gives before 0
                // and count 1, while deleting one character gives before 1 and count 0. Text set
                // from a suggestion tap also counts when it is longer than the text it replaces.
                if (!initiated && count > before) {
                    analytics.trackSearchInitiated()
                    initiated = true
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Loading shows the search progress bar and Ignore hides it. showDiscover, showSearchResults,
     * showSearchSuggestions, openSeeAll and openSearchGenre also hide it themselves.
     */
    override fun render(state: DiscoverState) {
        when (state) {
            is ShowDiscover -> {
                showDiscover(state.sections)
            }
            is ShowSearchResults -> {
                showSearchResults(state.stories, state.searchTerm)
            }
            is Loading -> {
                requireView().findViewById<View>(R.id.searchProgressBar).show()
            }
            is OpenStory -> {
                openStory(state.story, state.section, state.layout)
            }
            is OpenStoryFromSearch -> {
                openStoryFromSearch(state.story, state.terms)
            }
            is OpenSeeAll -> {
                openSeeAll(state.sectionTitle, state.sectionId, state.layout)
            }
            is OpenSearchGenre -> {
                openSearchGenre(state.genreName, state.genreId)
            }
            is ShowSearchSuggestions -> {
                showSearchSuggestions(state.popularSearches, state.genres)
            }
            is HideSearchResults -> {
                hideSearchResults()
            }
            is Ignore -> {
                requireView().findViewById<View>(R.id.searchProgressBar).hide()
            }
            // The see-all screen's states are rendered by DiscoverSeeAllFragment.
            else -> {}
        }
    }

    /**
     * Builds a new MainDiscoverAdapter whose callbacks turn taps into SelectStory and ClickSeeAll
     * intents. The layout manager must be a NoScrollLinearLayoutManager because blockScroll and
     * allowScroll cast to it.
     */
    private fun showDiscover(sections: List<Section>) {
        val mutableSections = addOffsetSectionIfNeeded(sections)
        requireView().findViewById<RecyclerView>(R.id.discoverLayout)
            .layoutManager = NoScrollLinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.discoverLayout)
            .adapter = MainDiscoverAdapter(
            mutableSections,
            selectStory = { story, section, layout ->
                emitIntent(SelectStory(story, section, layout))
            },
            openSeeAll = { title, sectionId, lastStoryId, layout ->
                emitIntent(ClickSeeAll(title, sectionId, lastStoryId, layout))
            }
        )
        requireView().findViewById<RecyclerView>(R.id.discoverLayout)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    Log.d("Scrolled", "Scrolled")
                    // The fade is measured against watchBtn, so nothing changes while no view with
                    // that id is present.
                    if (view?.findViewById<View>(R.id.watchBtn) != null) {
                        val holder =
                            recyclerView.findViewHolderForLayoutPosition(0)
                        // height and heightUp are 200 px apart, and both branches below map the
                        // first item's offset linearly onto alpha between them. With watchBtn.y =
                        // 800, height = 500 and heightUp = 700, so a topY of 600 gives 0.5 in
                        // either direction, 700 gives 1 and 500 gives 0.
                        val height = requireView().findViewById<WatchButton>(R.id.watchBtn).y - 300
                        val heightUp =
                            requireView().findViewById<WatchButton>(R.id.watchBtn).y - 100
                        if (holder != null) {
                            // findViewHolderForLayoutPosition(0) is null once the first item is no
                            // longer laid out, and alpha then keeps its last value. topY is the
                            // absolute y of that item, which grows as it scrolls up past the list
                            // top.
                            val topY = holder.itemView?.y?.absoluteValue
                            if (topY != null) {
                                // Scrolling down raises alpha only while it is below 1. Once it
                                // reaches 1, further downward scrolls leave it alone.
                                if (dy > 0 && topY > height && (requireView().findViewById<View>(R.id.searchBackground).alpha < 1f)) {
                                    requireView().findViewById<View>(R.id.searchBackground).alpha =
                                        ((topY - height) / 200)
                                } else if (
                                    dy < 0
                                    && requireView().findViewById<View>(R.id.searchBackground).alpha > 0f
                                    && topY < heightUp
                                ) {
                                    // Scrolling up lowers alpha only while it is above 0 and topY
                                    // is under heightUp. For example, topY 650 with heightUp 700
                                    // gives diffUp 150 and alpha 0.75.
                                    val diffUp = 200 - (topY - heightUp).absoluteValue
                                    val alpha = diffUp / 200
                                    Log.d("Alpha", "diffUp: $diffUp alpha: $alpha")
                                    requireView().findViewById<View>(R.id.searchBackground).alpha =
                                        alpha
                                }
                            }
                        }
                    }
                }
            })
        view?.findViewById<ProgressBar>(R.id.searchProgressBar)?.hide()
    }

    /**
     * Uses add rather than replace, so this fragment and its view stay under the new
     * DiscoverSeeAllFragment. The back stack entry lets Back remove it.
     */
    private fun openSeeAll(sectionTitle: String, sectionId: String, layout: String) {
        val tag = DiscoverSeeAllFragment::class.java.simpleName
        val storyPreviewFragment = DiscoverSeeAllFragment()
        storyPreviewFragment.arguments = bundleOf(
            "sectionId" to sectionId,
            "sectionTitle" to sectionTitle,
            "sectionLayout" to layout
        )
        // The four animations are enter, exit, pop-enter and pop-exit, so the new screen slides in
        // with enter_right and leaves with exit_right on Back.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter_right, R.anim.exit_left,
                R.anim.enter_left, R.anim.exit_right
            )
            .add(R.id.container, storyPreviewFragment, tag)
            .addToBackStack(tag)
            .commit()
        requireView().findViewById<View>(R.id.searchProgressBar).hide()
    }

    /**
     * Same transaction as openSeeAll, but the arguments carry genreName and genreId instead of the
     * section keys, and the suggestions panel closes afterwards.
     */
    private fun openSearchGenre(genreName: String, genreId: String) {
        analytics.trackSearchGenreSelected(genreName)
        val tag = DiscoverSeeAllFragment::class.java.simpleName
        val storyPreviewFragment = DiscoverSeeAllFragment()
        storyPreviewFragment.arguments = bundleOf(
            "genreName" to genreName,
            "genreId" to genreId
        )
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter_right, R.anim.exit_left,
                R.anim.enter_left, R.anim.exit_right
            )
            .add(R.id.container, storyPreviewFragment, tag)
            .addToBackStack(tag)
            .commit()
        requireView().findViewById<View>(R.id.searchProgressBar).hide()
        hideSuggestions()
    }

    private fun openStory(story: NewStory, section: Section, layout: String) {
        // Set before the access check, so it is true even when the paywall opens instead of the
        // story.
        StoryHelper.storyReload = true
        // canAccessContent reads the injected preferences. A null activity skips both the launch
        // and its analytics event.
        if (story.canAccessContent(preferences)) {
            activity?.let { activity ->
                analytics.trackDiscoverSelected(section.title, layout, story.uid)
                val intent = Intent(activity, StoryActivity::class.java)
                intent.putExtra("storyUID", story.uid)
                intent.putExtra("storiesIndex", 0)
                intent.putExtra("navigationContext", NavigationContext.DISCOVER)
                intent.putExtra("sectionId", section.sectionId)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        } else {
            showPaywall(PaywallType.RESTRICTED_CONTENT, story)
        }
    }

    /**
     * Works like openStory, except the extras carry the SEARCH context and no sectionId, and
     * analytics records the terms with "direct".
     */
    private fun openStoryFromSearch(story: NewStory, terms: String) {
        StoryHelper.storyReload = true
        if (story.canAccessContent(preferences)) {
            activity?.let { activity ->
                analytics.trackSearchResultSelected("direct", terms, null, story.uid)
                val intent = Intent(activity, StoryActivity::class.java)
                intent.putExtra("storyUID", story.uid)
                intent.putExtra("storiesIndex", 0)
                intent.putExtra("navigationContext", NavigationContext.SEARCH)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        } else {
            showPaywall(PaywallType.RESTRICTED_CONTENT, story)
        }
    }

    /**
     * Starts PaywallActivity for a result with request code 101, and does nothing without a
     * context. The multiple-paywalls flag is false when the story has no video.
     */
    private fun showPaywall(type: PaywallType, story: NewStory) {
        context?.let {
            startActivityForResult(
                PaywallActivity.newIntent(it, type, story.uid, story.video?.hasMultipleVideoPaywalls() ?: false),
                101
            )
        }
    }

    /**
     * If the first section is not a HERO_CAROUSEL, a copy gets an empty OFFSET section in front
     * and searchBackground turns opaque at once. A hero carousel list is returned as given. An
     * empty list throws NoSuchElementException from first().
     */
    private fun addOffsetSectionIfNeeded(sections: List<Section>): List<Section> {
        if (sections.first().template == DiscoverTemplate.HERO_CAROUSEL) return sections
        requireView().findViewById<View>(R.id.searchBackground).alpha = 1f
        val mutableSections = sections.toMutableList()
        val offsetSection = Section("", DiscoverTemplate.OFFSET.templateName, "", mutableListOf(), "")
        mutableSections.add(0, offsetSection)
        return mutableSections
    }

    /**
     * Rows are a popular-searches heading, one row per popular search, a genre heading, then one
     * row per genre. The third flag is true only on the two headings, and the fourth only on the
     * genre part. Sections scrolling stays blocked until hideSuggestions finishes.
     */
    private fun showSearchSuggestions(popularSearches: List<PopularSearch>, genres: List<GenreSuggestion>) {
        blockScroll()
        val wrappedSuggestions = mutableListOf<SuggestionWrapper>()
        wrappedSuggestions += SuggestionWrapper(getString(R.string.popular_searches), "", true, false)
        wrappedSuggestions += popularSearches.map { SuggestionWrapper(it.title, it.storyId, false, false) }.toList()
        wrappedSuggestions += SuggestionWrapper(getString(R.string.search_genre), "", true, true)
        wrappedSuggestions += genres.map { SuggestionWrapper(it.name, it.id, false, true) }.toList()
        requireView().findViewById<RecyclerView>(R.id.suggestionsList).adapter =
            SearchSuggestionsAdapter(wrappedSuggestions) { suggestion ->
                if (suggestion.isGenre) {
                    emitIntent(ClickGenre(suggestion.name, suggestion.id))
                } else {
                    // A popular search is not emitted directly: setting the text lets the
                    // debounced stream send SearchKeyword for it 500 ms later.
                    requireView().findViewById<EditText>(R.id.searchInput).setText(suggestion.name)
                }
            }
        requireView().findViewById<RecyclerView>(R.id.discoverLayout).animate().apply {
            duration = 300
            alpha(0f)
            setListener(null)
        }
        // Sections fade out over 0 to 300 ms, the panel fades in over 150 to 300 ms and the list
        // over 200 to 400 ms. The background reaches opaque at 450 ms.
        requireView().findViewById<ConstraintLayout>(R.id.suggestionsLayout).alpha = 0f
        requireView().findViewById<View>(R.id.suggestionsLayout).show()
        requireView().findViewById<ConstraintLayout>(R.id.suggestionsLayout).animate().apply {
            startDelay = 150
            duration = 150
            alpha(1f)
            // setListener(null) clears the listener left on this view's reused
            // ViewPropertyAnimator. Without it, the end listener from hideSuggestions would hide
            // the panel again when this fade-in ends.
            setListener(null)
        }

        // The list's alpha is not reset here, so it starts from where hideSuggestions left it,
        // which is 0 after a completed hide.
        requireView().findViewById<RecyclerView>(R.id.suggestionsList).animate().apply {
            startDelay = 200
            duration = 200
            alpha(1f)
            setListener(null)
        }
        requireView().findViewById<View>(R.id.searchProgressBar).hide()
        // Read before the background animates to opaque, so the saved value is the scroll-driven
        // alpha. A second call with no hide in between would save a partly faded or opaque value
        // instead.
        searchBackgroundAlpha = requireView().findViewById<View>(R.id.searchBackground).alpha
        requireView().findViewById<View>(R.id.searchBackground).animate().apply {
            startDelay = 150
            duration = 300
            alpha(1f)
            setListener(null)
        }
    }

    /**
     * Hides the keyboard, clears focus and puts the background back at once, then runs 200 ms
     * fades. The panel is hidden and scrolling allowed again only when the panel's fade ends.
     */
    private fun hideSuggestions() {
        hideKeyboard()
        requireView().findViewById<EditText>(R.id.searchInput).clearFocus()
        requireView().findViewById<View>(R.id.searchBackground).alpha = searchBackgroundAlpha
        // No startDelay is set, and a view's ViewPropertyAnimator keeps the delay set earlier.
        // After showSearchSuggestions, the list and panel fades therefore start 200 ms and 150 ms
        // late.
        requireView().findViewById<RecyclerView>(R.id.suggestionsList).animate().apply {
            duration = 200
            alpha(0f)
            setListener(null)
        }
        requireView().findViewById<RecyclerView>(R.id.discoverLayout).animate().apply {
            duration = 200
            alpha(1f)
            setListener(null)
        }
        requireView().findViewById<ConstraintLayout>(R.id.suggestionsLayout).animate().apply {
            duration = 200
            alpha(0f)
            setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    // Uses view? rather than requireView() because the fade may end after the
                    // fragment's view is gone, and then nothing is hidden. allowScroll also copes
                    // with a missing view.
                    this@DiscoverFragment.view?.findViewById<ConstraintLayout>(R.id.suggestionsLayout)?.hide()
                    allowScroll()
                }
                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
            })
        }
    }

    /**
     * Each call sets a new GridStoriesAdapter, and sections scrolling stays blocked until
     * hideSearchResults finishes. Taps emit SelectStoryFromSearch with the term that produced
     * these results.
     */
    private fun showSearchResults(stories: ArrayList<NewStory>, searchTerm: String) {
        blockScroll()
        // Added only on the first call, since adding the decoration on every search would stack
        // the 8 dp spacing.
        if (requireView().findViewById<RecyclerView>(R.id.searchResultLayout).itemDecorationCount == 0) {
            requireView().findViewById<RecyclerView>(R.id.searchResultLayout).addItemDecoration(
                EqualSpaceItemDecoration(
                    dpToPx(
                        8,
                        requireContext()
                    )
                )
            )
        }
        requireView().findViewById<RecyclerView>(R.id.searchResultLayout).adapter =
            GridStoriesAdapter(
                stories,
                openStory = { story ->
                    emitIntent(SelectStoryFromSearch(story, searchTerm))
                }
            )
        view?.findViewById<ProgressBar>(R.id.searchProgressBar)?.hide()
        requireView().findViewById<RecyclerView>(R.id.searchResultLayout).alpha = 0f
        requireView().findViewById<RecyclerView>(R.id.searchResultLayout).show()
        // setListener(null) drops the end listener hideSearchResults may have left on this reused
        // animator. Otherwise that listener would hide the grid again after this fade-in.
        requireView().findViewById<RecyclerView>(R.id.searchResultLayout).animate().apply {
            duration = 300
            alpha(1f)
            setListener(null)
        }
        requireView().findViewById<View>(R.id.searchProgressBar).hide()
        // Forced opaque without updating searchBackgroundAlpha, so hiding the results restores the
        // value saved when suggestions were last shown.
        requireView().findViewById<View>(R.id.searchBackground).alpha = 1f
    }

    private fun clearSearchInput() {
        requireView().findViewById<EditText>(R.id.searchInput).setText("")
        requireView().findViewById<EditText>(R.id.searchInput).clearFocus()
    }

    private fun hideSearchResults() {
        // The background returns at once to its alpha from before the search while the results
        // fade out over 200 ms. Scrolling is allowed again only after that fade ends.
        requireView().findViewById<View>(R.id.searchBackground).alpha = searchBackgroundAlpha
        requireView().findViewById<RecyclerView>(R.id.searchResultLayout).animate().apply {
            duration = 200
            alpha(0f)
            setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    this@DiscoverFragment.view?.findViewById<RecyclerView>(R.id.searchResultLayout)?.hide()
                    allowScroll()
                }
                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
            })
        }
    }

    /**
     * Does nothing while the fragment has no activity.
     */
    private fun hideKeyboard() {
        activity?.let {
            val imm: InputMethodManager = it.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // Use the currently focused view's window token, if any
            imm.hideSoftInputFromWindow(it.currentFocus?.windowToken, 0)
        }
    }

    /**
     * The nullable cast gives null, and so no change, when the view or layout manager is missing.
     * A layout manager of another type throws ClassCastException.
     */
    private fun blockScroll() {
        val layoutManager = view?.findViewById<RecyclerView>(R.id.discoverLayout)?.layoutManager
        val noScrollLinearLayoutManager = layoutManager as NoScrollLinearLayoutManager?
        noScrollLinearLayoutManager?.setScrollEnabled(false)
    }

    /**
     * Counterpart of blockScroll, called from the end listeners of the two hide animations.
     */
    private fun allowScroll() {
        val layoutManager: RecyclerView.LayoutManager? = view?.findViewById<RecyclerView>(R.id.discoverLayout)?.layoutManager
        val noScrollLinearLayoutManager = layoutManager as NoScrollLinearLayoutManager?
        noScrollLinearLayoutManager?.setScrollEnabled(true)
    }
}
