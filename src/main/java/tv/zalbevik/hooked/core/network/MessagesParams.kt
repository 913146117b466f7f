/*
 * Parameters naming a story for a messages request; force defaults to false.
 */
package tv.zalbevik.hooked.core.network

data class MessagesParams(
    val story: String,
    val force: Boolean = false
)
