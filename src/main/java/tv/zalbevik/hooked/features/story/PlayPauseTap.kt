/*
 * Intent carrying the current message number at the time of a play/pause tap.
 */
package tv.zalbevik.hooked.features.story

data class PlayPauseTap(val currentMessageNumber: Int) : StoryIntent()
