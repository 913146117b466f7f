/*
 * Feed intent asking to turn audio off for a story at a position.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class AudioOffClick(
    val position: Int,
    val story: NewStory,
    val currentMessageNumber: Int
) : FeedIntent()
