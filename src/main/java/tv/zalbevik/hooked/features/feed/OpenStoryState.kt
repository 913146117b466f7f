/*
 * Holds the feed state for opening a story, with an optional start position, starting message,
 * auto-read flag and audio flag.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class OpenStoryState(val story: NewStory,
                          val fromPosition: Long? = null,
                          val startingMessage: Int? = null,
                          val autoRead: Boolean = false,
                          val withAudio: Boolean) : FeedState()
