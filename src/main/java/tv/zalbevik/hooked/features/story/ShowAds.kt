/*
 * Field-free singleton StoryState with no ad details attached, only its type.
 */
package tv.zalbevik.hooked.features.story

object ShowAds : StoryState()
