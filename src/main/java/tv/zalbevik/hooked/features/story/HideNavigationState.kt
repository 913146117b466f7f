/*
 * A singleton StoryState with no fields, and it is a separate type from the HideNavigation
 * StoryIntent object.
 */
package tv.zalbevik.hooked.features.story

object HideNavigationState : StoryState()
