/*
 * Parameters for a channel's stories request; the last three fields are optional and default to
 * null.
 */
package tv.zalbevik.hooked.core.network

data class ChannelStoriesParams(
    val code: String,
    val language: String,
    val pageSpecification: DynamicPageSpecification? = null,
    val filterUnreadStories: Boolean? = null,
    val abTestStoryUID: String? = null
)
