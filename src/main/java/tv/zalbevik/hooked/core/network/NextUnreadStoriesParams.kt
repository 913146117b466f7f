/*
 * Request parameters for fetching the next unread stories.
 */
package tv.zalbevik.hooked.core.network

data class NextUnreadStoriesParams(
    val code: String,
    val language: String,
    val currentStoryUID: String,
    val abTestStoryUID: String? = null,
    val numberOfStories: Int,
)
