/*
 * Parameters pairing a story identifier with a force flag; unlike MessagesParams, force has no
 * default.
 */
package tv.zalbevik.hooked.core.network

data class StoryParams(
    val story: String,
    val force: Boolean
)
