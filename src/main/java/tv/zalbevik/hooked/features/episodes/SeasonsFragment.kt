/*
 * Lists seasons from 1 up to the count in its arguments, highlights the current one, and removes
 * itself after any choice. Choosing a season or pressing close sends OpenEpisodes to the
 * StoryMVIViewModel shared with the host activity. Tapping the background closes the fragment
 * without sending anything.
 */
package tv.zalbevik.hooked.features.episodes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.features.story.OpenEpisodes
import tv.zalbevik.hooked.features.story.StoryIntent
import tv.zalbevik.hooked.features.story.StoryMVIViewModel

const val SEASON_COUNT = "seasonCount"
const val CURRENT_SEASON = "currentSeason"

class SeasonsFragment: Fragment() {
    private val viewModel: StoryMVIViewModel by sharedViewModel()

    private val analytics: Analytics by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = inflater.inflate(R.layout.seasons_fragment,
            container,
            false)

        return binding
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ConstraintLayout>(R.id.seasonsLayout).setOnClickListener {
            closeFragment()
        }

        //Get variables for seasons count and current season
        val seasonCount = arguments!!.getInt(SEASON_COUNT)
        // If CURRENT_SEASON is missing, getInt gives 0, which matches no row because seasons start
        // at 1.
        val currentSeason = arguments!!.getInt(CURRENT_SEASON)

        //Set up seasons list
        val seasonsList = mutableListOf<Int>()
        (1..seasonCount).forEach {
            // A count of 3 gives [1, 2, 3], and a count of 0 or less leaves the list empty.
            seasonsList.add(it)
        }

        val seasonsAdapter = SeasonsAdapter(seasonsList, currentSeason) {
            // The holder passes the season number, so OpenEpisodes gets a 1-based season rather
            // than a list position.
            emitIntent(OpenEpisodes(it))
            closeFragment()
        }

        requireView().findViewById<RecyclerView>(R.id.seasonsList).adapter = seasonsAdapter

        //Setup close button
        requireView().findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            // Closing sends the season that was current on opening again, so the story screen
            // still gets an OpenEpisodes.
            emitIntent(OpenEpisodes(currentSeason))
            closeFragment()
        }

        analytics.trackSeasonListShown()
    }

    private fun emitIntent(intent: StoryIntent){
        viewModel.processIntent(intent)
    }

    private fun closeFragment(){
        // If the fragment is no longer attached to an activity, nothing is removed.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
    }
}
