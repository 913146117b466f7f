/*
 * Story state carrying the next NewStory, an isVideo flag and a duration that defaults to 5.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.network.NewStory

data class ShowStoryEnd(val nextStory: NewStory, val isVideo: Boolean, val duration: Int = 5) : StoryState()
