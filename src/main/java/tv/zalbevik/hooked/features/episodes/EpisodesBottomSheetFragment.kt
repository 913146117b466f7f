/*
 * Shows a fully expanded, non-draggable bottom sheet that lists the episodes of a series. It reads
 * seriesId, storyUID and currentSeason from its arguments and sends them to the injected view
 * model as InitialiseEpisodes, then draws each state passed to render. When episodes arrive, it
 * sets up the season button, keeps only one season's episodes when there are several, and fills
 * the list. Choosing an episode finishes the host activity and starts StoryActivity for that
 * story. Tapping the season button sends SeasonClick to the activity-scoped story view model and
 * cancels the sheet.
 */
package tv.zalbevik.hooked.features.episodes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.IBottomSheet
import tv.zalbevik.hooked.core.MaxHeightRecyclerView
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.features.story.SeasonClick
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.features.story.StoryHelper
import tv.zalbevik.hooked.features.story.StoryMVIViewModel

class EpisodesBottomSheetFragment: IBottomSheet<EpisodesIntent, EpisodesState, EpisodesViewModel>() {


    val storyViewModel: StoryMVIViewModel by sharedViewModel()
    private val analytics: Analytics by inject()

    override val viewModel: EpisodesViewModel by inject()

    /**
     * Dragging is turned off, so the expanded sheet is closed by back or by a touch outside rather
     * than by swiping down.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_episodes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both keys must be present in the arguments; a missing one throws a NullPointerException
        // here.
        val seriesId = arguments!!.getString("seriesId")!!
        val storyUID = arguments!!.getString("storyUID")!!
        // Arguments were already asserted non-null above, so this is never null; it is -1 when
        // currentSeason was not passed.
        val currentSeasonPos = arguments?.getInt("currentSeason", -1)
        viewModel.processIntent(InitialiseEpisodes(storyUID, seriesId, currentSeasonPos))
    }


    override fun render(state: EpisodesState) {
        when (state) {
            is LoadingState -> requireView().findViewById<View>(R.id.spinner).show()
            is ShowEpisodes -> showEpisodesAndSeasons(state)
            is EpisodesErrorState -> {
            }
        }
    }

    private fun showEpisodesAndSeasons(state: ShowEpisodes) {
        var episodes = state.episodes
        // Season count and video availability come only from the first episode; an empty list
        // throws here.
        val size = state.episodes.first()!!.seasonCount
        val isAvailable = state.episodes.first()!!.isVideoExists

        if(isAvailable) {
            requireView().findViewById<SeasonButton>(R.id.seasonBtn)?.apply {
                show()
                // With one season or fewer, the button shows a fixed label, hides its icon and
                // drops its touch listener.
                if(size <= 1) {
                    text = "Season 1"
                    hideIcon()
                    setOnTouchListener(null)
                }
            }
        }

        if(size > 1) {

            var seasonIndex = state.seasonIndex
            // A null or non-positive index falls back to the current story's season: for example,
            // with 0 and the current story in season 2, the label reads "Season 2" and only
            // season-2 episodes are listed.
            if(seasonIndex == null || seasonIndex <= 0)
                seasonIndex = state.episodes.find { it!!.uid == state.currentUid }!!.seasonIndex

            requireView().findViewById<SeasonButton>(R.id.seasonBtn)?.apply {
                this.show()
                text = "Season $seasonIndex"
                // The filtering happens inside apply, so if seasonBtn is not found, the full list
                // is shown.
                episodes = state.episodes.filter { it!!.seasonIndex == seasonIndex }
                setOnClickListener {
                    storyViewModel.processIntent(SeasonClick(seasonIndex, size))
                    dialog?.cancel()
                }
            }

        }

        // The current story must be in the unfiltered list; it is captured for the selection
        // analytics event.
        val currentStory= state.episodes.find { it!!.uid == state.currentUid }!!

        val listStoriesView = requireView().findViewById<MaxHeightRecyclerView>(R.id.listStories)

        val listAdapter = EpisodeAdapter(state.currentUid, episodes) { toStory ->
            analytics.trackEpisodeSelected(currentStory, toStory)
            // The activity is finished before the new StoryActivity starts, and the fade
            // animations replace the default transition.
            activity?.run {
                val intent = Intent(this, StoryActivity::class.java).apply {
                    putExtra("storyId", toStory.id)
                    putExtra("storiesIndex", StoryHelper.storiesIndex)
                    putExtra("navigationContext", NavigationContext.OTHER)
                    putExtra("finish", 1)
                    putExtra("previous_portrait", !this@EpisodesBottomSheetFragment.isLandscape())
                }
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        requireView().findViewById<MaxHeightRecyclerView>(R.id.listStories)
                .scrollToPosition(listAdapter.getSelectedPosition())

        listStoriesView.adapter = listAdapter
        requireView().findViewById<View>(R.id.spinner).hide()
    }

    private fun isLandscape(): Boolean {
        val rotation: Int = getDisplayRotation()
        // The values 1 and 3 are the 90- and 270-degree rotations of the display, which are the
        // sideways orientations.
        return rotation == 1 || rotation == 3
    }

    private fun getDisplayRotation(): Int {
        val windowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return windowManager.defaultDisplay.rotation
    }
}
