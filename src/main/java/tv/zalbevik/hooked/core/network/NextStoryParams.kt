/*
 * Parameters for fetching the next story; only abTestStoryUID is optional, defaulting to null.
 */
package tv.zalbevik.hooked.core.network

data class NextStoryParams(
    val code: String,
    val language: String,
    val currentStoryUID: String,
    val abTestStoryUID: String? = null
)
