/*
 * Response wrapping the single next NewStory for a channel.
 */
package tv.zalbevik.hooked.core.network

data class ChannelNextResponse(
    val story: NewStory
)
