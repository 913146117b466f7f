/*
 * Response holding a channel feed's stories as a mutable ArrayList of NewStory.
 */
package tv.zalbevik.hooked.core.network

data class ChannelFeedResponse(
    val stories: ArrayList<NewStory>
)
