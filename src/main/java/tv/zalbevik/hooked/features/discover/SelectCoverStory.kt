package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.models.Story

/**
 * The old discover grid's story tap, carrying the story of the tapped cover.
 */
data class SelectCoverStory(val story: Story) : DiscoverIntent()
