/*
 * Feature IDs are non-null, but content-list entries and the insight ID may be null.
 */
package tv.zalbevik.hooked.core.network

data class PutSplitTestsParams(
    val featureSplitTestUIDs: List<String>,
    val contentSplitTestUIDs: List<String?>,
    val insightSplitTestUID: String?
)
