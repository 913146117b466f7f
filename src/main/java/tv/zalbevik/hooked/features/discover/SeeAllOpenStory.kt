/*
 * State telling the screen to open a story, with its section's id, title and layout.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class SeeAllOpenStory(
    val story: NewStory,
    val sectionId: String,
    val sectionTitle: String,
    val layout: String
) :
    DiscoverState()
