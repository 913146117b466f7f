/*
 * Intent for picking a story found by searching the given terms.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class SeeAllSelectStoryFromSearch(
    val story: NewStory,
    val terms: String
) : DiscoverIntent()
