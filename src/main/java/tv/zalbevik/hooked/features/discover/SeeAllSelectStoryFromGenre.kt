/*
 * Intent for picking a story from a genre list, with its layout.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class SeeAllSelectStoryFromGenre(
    val story: NewStory,
    val genre: String,
    val layout: String
) : DiscoverIntent()
