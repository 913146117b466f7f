/*
 * Field-free singleton StoryState, so every use refers to the same PauseVideoState instance.
 */
package tv.zalbevik.hooked.features.story

object PauseVideoState : StoryState()
