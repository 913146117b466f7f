/*
 * State to open a story reached from search results for the given terms.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class SeeAllOpenStoryFromSearch(
    val story: NewStory,
    val terms: String
) :
    DiscoverState()
