/*
 * A DiscoverState pairing a story with a search terms string.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class OpenStoryFromSearch(
    val story: NewStory,
    val terms: String
): DiscoverState()
