/*
 * Declares a singleton StoryIntent with no data, so every reference shares one instance.
 */
package tv.zalbevik.hooked.features.story

object ResumeStoryEnd: StoryIntent()
