/*
 * A StoryIntent data class holding the current message number as a non-null Int.
 */
package tv.zalbevik.hooked.features.story

data class NextAutoReadMessage(val currentMessageNumber: Int) : StoryIntent()
