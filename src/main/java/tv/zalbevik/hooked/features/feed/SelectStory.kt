/*
 * A feed intent naming one story; every other field is optional and defaults to null or false.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class SelectStory(
        val story: NewStory,
        val fromPosition: Long? = null,
        val startingMessage: Int? = null,
        val autoRead: Boolean = false,
        val withAudio: Boolean = false
) : FeedIntent()
