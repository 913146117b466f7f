/*
 * A singleton StoryIntent with no fields, so every use refers to the same instance.
 */
package tv.zalbevik.hooked.features.story

object ActivityOnStopped : StoryIntent()
