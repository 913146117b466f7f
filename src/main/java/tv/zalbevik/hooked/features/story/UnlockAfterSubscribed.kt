/*
 * Render state that unlocks the video player when isVideo is true, else the reader.
 */
package tv.zalbevik.hooked.features.story

data class UnlockAfterSubscribed(val isVideo: Boolean) : StoryState()
