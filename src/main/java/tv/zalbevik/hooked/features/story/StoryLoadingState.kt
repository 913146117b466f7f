/*
 * Singleton state during which StoryActivity shows its spinner and nothing else.
 */
package tv.zalbevik.hooked.features.story

object StoryLoadingState : StoryState()
