/*
 * Per-story A/B test entry keyed by story uid, with mood and percentage.
 */
package tv.zalbevik.hooked.core.network

data class ABTestStory(
    val uid: String,
    val mood: String,
    val percentTest: Double
)
