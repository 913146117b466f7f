/*
 * Discover state listing the stories of one section by its id and title; its layout may be null.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.NewStory

data class ShowSeeAllStories(
    val sectionId: String,
    val sectionTitle: String,
    val stories: ArrayList<NewStory>,
    val layout: String?
) : DiscoverState()
