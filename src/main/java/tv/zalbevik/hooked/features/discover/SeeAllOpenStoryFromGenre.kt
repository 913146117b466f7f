/*
 * State to open a story reached from a genre's see-all list.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class SeeAllOpenStoryFromGenre(
    val story: NewStory,
    val genre: String
) :
    DiscoverState()
