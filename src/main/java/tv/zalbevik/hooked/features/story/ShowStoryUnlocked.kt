/*
 * Story state holding two flags, audioOn and autoRead, and neither flag has a default.
 */
package tv.zalbevik.hooked.features.story

data class ShowStoryUnlocked(val audioOn: Boolean, val autoRead: Boolean) : StoryState()
