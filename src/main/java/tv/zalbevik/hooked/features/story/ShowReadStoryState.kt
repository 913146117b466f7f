/*
 * Story state holding a NewStory, its list of Message items, a StoryStylesheet, a message count
 * and a startAudio flag.
 */
package tv.zalbevik.hooked.features.story

import com.solbemex.storystylesheet.StoryStylesheet
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.models.Message

data class ShowReadStoryState(
    val story: NewStory,
    val messages: List<Message>,
    val styleSheet: StoryStylesheet,
    val numberOfMessagesToShow: Int,
    val startAudio: Boolean
) : StoryState() {

    /**
     * Overrides the generated toString to leave out messages and styleSheet, and prints
     * story.style in their place.
     */
    override fun toString(): String {
        return "ShowReadStoryState(story=$story, numberOfMessagesToShow=$numberOfMessagesToShow, startAudio=$startAudio, style=${story.style})"
    }
}
