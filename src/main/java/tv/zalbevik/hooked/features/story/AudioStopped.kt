/*
 * A singleton StoryState with no fields, so everything that emits it shares one instance.
 */
package tv.zalbevik.hooked.features.story

object AudioStopped : StoryState()
