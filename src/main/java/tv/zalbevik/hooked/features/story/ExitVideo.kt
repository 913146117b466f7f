/*
 * A singleton StoryIntent with no payload, so repeated sends pass the identical object.
 */
package tv.zalbevik.hooked.features.story

object ExitVideo : StoryIntent()
