/*
 * Intent for a single tap, carrying the message number that was current.
 */
package tv.zalbevik.hooked.features.story

data class ReaderSingleTap(val currentMessageNumber: Int) : StoryIntent()
