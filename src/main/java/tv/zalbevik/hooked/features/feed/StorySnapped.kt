/*
 * Intent reporting that the story at a feed position was snapped.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class StorySnapped(val position: Int, val story: NewStory) : FeedIntent()
