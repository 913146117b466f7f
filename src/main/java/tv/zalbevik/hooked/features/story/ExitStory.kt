/*
 * A singleton StoryState carrying nothing, so one object stands for this state.
 */
package tv.zalbevik.hooked.features.story

object ExitStory : StoryState()
