/*
 * Discover state carrying search result stories together with the search term.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class ShowSearchResults(
    val stories: ArrayList<NewStory>,
    val searchTerm: String
) : DiscoverState()
