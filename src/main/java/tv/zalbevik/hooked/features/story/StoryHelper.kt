/*
 * Keeps process-wide mutable story values in a companion object. getStoryId returns the uid of
 * currentStory, or null while currentStory is null.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.models.Story

class StoryHelper {
  companion object {
    var storiesIndex = 0

    var disableTouchNextUp = false
    var storyReload = false
    var currentStory: Story? = null

    fun setStoryId(id: String?) {
        storyId = id
    }

    fun getStoryId(): String? {
        if (currentStory == null)
            return null
        else
            return currentStory!!.uid
    }

    private var runningNextStoryThread = false
    private var storyId: String? = null
    var genre: String? = null
  }
}
