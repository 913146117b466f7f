/*
 * Discover state carrying the next stories as a mutable ArrayList.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class ShowNextStories(
    val stories: ArrayList<NewStory>
) : DiscoverState()
