/*
 * Intent for picking a story in a section's see-all list, with section details.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class SeeAllSelectStory(
    val story: NewStory,
    val sectionId: String,
    val sectionTitle: String,
    val layout: String
) : DiscoverIntent()
