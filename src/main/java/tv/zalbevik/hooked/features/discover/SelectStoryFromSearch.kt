/*
 * Discover intent for picking a story from search, keeping the search terms that were used.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class SelectStoryFromSearch(
    val story: NewStory,
    val terms: String
) : DiscoverIntent()
