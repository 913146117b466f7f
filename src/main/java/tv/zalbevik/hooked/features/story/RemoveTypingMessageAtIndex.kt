/*
 * StoryState holding only the index of the message to remove, with no duration.
 */
package tv.zalbevik.hooked.features.story

data class RemoveTypingMessageAtIndex(val index: Int): StoryState()
