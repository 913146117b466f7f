/*
 * A StoryIntent data class holding the current message number, and equality compares that number.
 */
package tv.zalbevik.hooked.features.story

data class AudioClick(val currentMessageNumber: Int) : StoryIntent()
