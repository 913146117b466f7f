/*
 * Shows the full list of library stories for the LibraryType passed in the SeeAllType argument. It
 * shares ProfileViewModel with its activity, so it also receives profile states. On view creation
 * it emits GetAllStories, and render answers ShowAllStories by filling the list with a
 * BrowseAllAdapter whose taps emit SelectStory. Except for WATCH_AGAIN lists, swiping a row emits
 * DeleteStory for that story. Loading and profile states only show or hide the progress bar.
 */
package tv.zalbevik.hooked.features.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.IFragment
import tv.zalbevik.hooked.core.common.SwipeToDeleteCallback
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show

class BrowseFragment : IFragment<ProfileIntent, ProfileState, ProfileViewModel>() {
    override val viewModel: ProfileViewModel by sharedViewModel()
    private val analytics: Analytics by inject()
    /**
     * Kept so that each ShowAllStories render can detach the previous swipe helper before
     * attaching a new one, leaving at most one helper on the list.
     */
    private var swipeTouchHelper: ItemTouchHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_browse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When there are no arguments or no SeeAllType entry, no stories are requested and the
        // list stays as inflated.
        arguments?.let {
            it.getSerializable("SeeAllType")?.let { filter ->
                emitIntent(GetAllStories(filter as LibraryType))
            }
        }
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun render(state: ProfileState) {
        if (state is ShowAllStories) {
            hide(requireView().findViewById(R.id.layoutProgressBar))
            requireView().findViewById<TextView>(R.id.title).text = state.type.title
            requireView().findViewById<RecyclerView>(R.id.listStories).adapter =
                BrowseAllAdapter(state.stories) { item -> emitIntent(SelectStory(item)) }
            show(requireView().findViewById(R.id.listStories))
            // WATCH_AGAIN lists are rendered without the swipe-to-delete handler.
            if (state.type != LibraryType.WATCH_AGAIN) {
                context?.let {
                    val swipeHandler = object : SwipeToDeleteCallback(it) {
                        override fun onSwiped(p0: RecyclerView.ViewHolder, p1: Int) {
                            // adapterPosition indexes the stories of the state this handler was
                            // built with, which is the same list the adapter received in this
                            // render.
                            val story = state.stories[p0.adapterPosition]
                            analytics.trackStoryRemoved(story.uid, state.type.section)
                            emitIntent(DeleteStory(story, state.type, true))
                        }
                    }
                    swipeTouchHelper?.attachToRecyclerView(null)
                    val itemTouchHelper = ItemTouchHelper(swipeHandler)
                    swipeTouchHelper = itemTouchHelper
                    itemTouchHelper.attachToRecyclerView(
                        requireView().findViewById<RecyclerView>(R.id.listStories)
                    )
                }
            }
        }
        else if (state is LoadingState) {
            show(requireView().findViewById(R.id.layoutProgressBar))
        }
        else if (state is ShowProfileState) {
            hide(requireView().findViewById(R.id.layoutProgressBar))
        }
    }
}
