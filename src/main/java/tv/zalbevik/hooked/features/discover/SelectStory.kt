/*
 * Discover intent for picking a story, carrying the story along with its section and that
 * section's layout string.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

data class SelectStory(
    val story: NewStory,
    val section: Section,
    val layout: String
) : DiscoverIntent()
