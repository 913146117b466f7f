/*
 * A singleton StoryIntent with no fields, so the same object is sent each time.
 */
package tv.zalbevik.hooked.features.story

object HideNavigation : StoryIntent()
