/*
 * Discover state that carries a page of stories to show next.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.models.Story

data class ShowNextPageState(val stories: List<Story>) : DiscoverState()
