/*
 * Shows the genre picker over the feed: it highlights the channel stored under code, lists the
 * available genres and sends picks and dismissals to the FeedViewModel shared with the host
 * activity. Tapping genresLayout emits CloseGenres. Tapping a genre emits ChangeFeedGenre, then
 * tracks the choice by its code. Because the view model is shared, these intents reach the same
 * instance the feed uses.
 */
package tv.zalbevik.hooked.features.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.genres_fragment.*

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.common.code
import tv.zalbevik.hooked.core.common.getChannelFromCode

class GenresFragment : Fragment() {
    private val feedViewModel: FeedViewModel by sharedViewModel()
    private val analytics: Analytics by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.genres_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        genresLayout.setOnClickListener { emitIntent(CloseGenres) }

        // The genre returned here only decides which row is highlighted.
        val currentGenre = getChannelFromCode(code)

        // Drops any genre titled genre_popular other than ZALBEVIK_CHANNEL. With the current
        // enum nothing is removed.
        val availableGenres = AVAILABLE_GENRES.filter { it.title != R.string.genre_popular || it==Genre.ZALBEVIK_CHANNEL }
        genresList.adapter = GenresAdapter(availableGenres, currentGenre) { it ->
            emitIntent(ChangeFeedGenre(it))
            analytics.trackFeedSelectorSelected(it.code)
        }

        // Logged once per view creation, so it is logged again whenever the view is recreated.
        analytics.trackFeedSelectorShown()
    }

    private fun emitIntent(intent: FeedIntent) {
        feedViewModel.processIntent(intent)
    }
}
