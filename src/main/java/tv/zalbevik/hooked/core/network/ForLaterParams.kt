package tv.zalbevik.hooked.core.network

/**
 * The story to save for later, or to unsave.
 */
data class ForLaterParams(val storyId: String)
