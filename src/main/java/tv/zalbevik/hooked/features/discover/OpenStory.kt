/*
 * A DiscoverState holding a story, its section and a layout, the same arguments selectStory
 * receives.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

data class OpenStory(
    val story: NewStory,
    val section: Section,
    val layout: String
): DiscoverState()
