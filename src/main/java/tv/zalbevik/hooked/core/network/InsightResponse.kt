/*
 * Wraps the single NewStory returned by getInsightTestStory.
 */
package tv.zalbevik.hooked.core.network

data class InsightResponse(
    val story: NewStory
)
