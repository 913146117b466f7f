/*
 * A StoryIntent data class wrapping a NewStory, so its equality depends on NewStory's own equals.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.network.NewStory

data class GoToNextStory(val story: NewStory) : StoryIntent()
