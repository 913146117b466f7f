/*
 * State that starts the preview at a feed position, optionally resumed or paused.
 */
package tv.zalbevik.hooked.features.feed

data class StartVideoPreview(val position: Int, val fromPosition: Long?, val isPaused: Boolean = false) : FeedState()
