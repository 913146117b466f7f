/*
 * Holds two stories together, one named scary and one romantic.
 */
package tv.zalbevik.hooked.core.network

import tv.zalbevik.hooked.models.Story

data class VideoIntroStories(
    val scary: Story,
    val romantic: Story
)
