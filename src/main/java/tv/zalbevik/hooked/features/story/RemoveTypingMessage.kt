/*
 * Intent pairing a message index with a Float duration; data-class equality compares both.
 */
package tv.zalbevik.hooked.features.story

data class RemoveTypingMessage(val index: Int, val duration: Float): StoryIntent()
