/*
 * Story state holding a message count and an autoRead flag that defaults to false.
 */
package tv.zalbevik.hooked.features.story

data class ShowNextMessage(val numberOfMessagesToShow: Int, val autoRead: Boolean = false) : StoryState()
