/*
 * Discover state carrying popular searches and genre suggestions as two separate lists.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.GenreSuggestion
import tv.zalbevik.hooked.core.network.PopularSearch

data class ShowSearchSuggestions(
    val popularSearches: List<PopularSearch>,
    val genres: List<GenreSuggestion>
) : DiscoverState()
