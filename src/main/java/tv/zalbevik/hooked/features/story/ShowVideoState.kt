/*
 * Render state that switches the story screen to video, carrying start-time and orientation hints.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.network.NewStory

data class ShowVideoState(
  val story: NewStory,
  val time: Int? = null,
  val fromPreviewPosition: Long?,
  val isPreviousPortrait: Boolean
) : StoryState()
