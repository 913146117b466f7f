/*
 * Holds a video preview's playback position as a Long, plus its paused flag.
 */
package tv.zalbevik.hooked.features.feed

data class VideoPreviewState(val position: Long, val isPaused: Boolean)
