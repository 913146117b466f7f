/*
 * Discover state that carries a single story to open.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.models.Story

data class OpenStoryState(val story: Story)  : DiscoverState()
