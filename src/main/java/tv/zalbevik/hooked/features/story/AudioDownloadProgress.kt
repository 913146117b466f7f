/*
 * A StoryState data class pairing a progress value with a max value, both Floats, so equal pairs
 * compare equal.
 */
package tv.zalbevik.hooked.features.story

data class AudioDownloadProgress(val progress: Float, val max: Float) : StoryState()
