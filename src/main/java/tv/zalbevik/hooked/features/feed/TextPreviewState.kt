/*
 * Holds a text preview's feed position and paused flag; it is not a FeedState.
 */
package tv.zalbevik.hooked.features.feed

data class TextPreviewState(val position: Int, val isPaused: Boolean)
