/*
 * A singleton StoryState with no payload, so one instance is shared everywhere.
 */
package tv.zalbevik.hooked.features.story

object HideTimer : StoryState()
