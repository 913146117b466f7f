/*
 * A feed intent with the last position, UID and preview position, a paused flag that defaults to
 * false, and a nullable message count.
 */
package tv.zalbevik.hooked.features.feed

data class StartDraggingFeed(
    val lastPosition: Int,
    val lastUID: String,
    val isPaused: Boolean = false,
    val lastPreviewPosition: Long,
    val messageCount: Int?
) : FeedIntent()
