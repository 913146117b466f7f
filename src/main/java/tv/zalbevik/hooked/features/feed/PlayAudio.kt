/*
 * Holds the feed state for playing a story's audio at a list position from a given message.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class PlayAudio(val position: Int,
                     val story: NewStory,
                     val currentMessageNumber: Int,
                     val hasChangedPreview: Boolean = false) : FeedState()
