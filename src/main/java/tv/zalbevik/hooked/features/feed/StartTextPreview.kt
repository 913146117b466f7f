/*
 * A feed state with a story at a position plus its messages and stylesheet; the start message may
 * be null and the paused flag defaults to false.
 */
package tv.zalbevik.hooked.features.feed

import com.solbemex.storystylesheet.StoryStylesheet

import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.models.Message

data class StartTextPreview(
    val position: Int,
    val story: NewStory,
    val messages: List<Message>,
    val stylesheet: StoryStylesheet,
    val fromMessage: Int? = null,
    val isPaused: Boolean = false
) : FeedState()
