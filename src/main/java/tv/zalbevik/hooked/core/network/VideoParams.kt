/*
 * Request parameters that carry the id of a single video.
 */
package tv.zalbevik.hooked.core.network

data class VideoParams(
    val videoId: String
)
