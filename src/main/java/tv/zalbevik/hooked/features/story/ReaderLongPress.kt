/*
 * Intent for a long press, recording which message number was current when it happened.
 */
package tv.zalbevik.hooked.features.story

data class ReaderLongPress(val currentMessageNumber: Int): StoryIntent()
