/*
 * Story state that carries a single NewStory and no other data.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.network.NewStory

data class ShowShare(val story: NewStory) : StoryState()
