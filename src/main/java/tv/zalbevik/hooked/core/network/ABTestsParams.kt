/*
 * Request parameters for A/B tests; platform defaults to "android", force required.
 */
package tv.zalbevik.hooked.core.network

data class ABTestsParams(
    val platform: String = "android",
    val force: Boolean
)
