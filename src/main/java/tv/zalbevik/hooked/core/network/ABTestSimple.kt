/*
 * One A/B test entry pairing a test name with its percentage.
 */
package tv.zalbevik.hooked.core.network

data class ABTestSimple(
    val name: String,
    val percentTest: Double
)
