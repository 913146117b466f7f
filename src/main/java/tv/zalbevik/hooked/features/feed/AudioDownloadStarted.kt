/*
 * Feed state reporting that an audio download began at a list position.
 */
package tv.zalbevik.hooked.features.feed

data class AudioDownloadStarted(val position: Int) : FeedState()
