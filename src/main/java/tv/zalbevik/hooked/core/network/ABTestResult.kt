/*
 * Result payload carrying simple A/B tests and optional per-story tests.
 */
package tv.zalbevik.hooked.core.network

data class ABTestResult(
    val simple: List<ABTestSimple>,
    val story: List<ABTestStory>?
): Result()
