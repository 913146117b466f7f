/*
 * Parameters for a new-stories request: a language plus a force flag with no default.
 */
package tv.zalbevik.hooked.core.network

data class NewStoriesParams(
    val language: String,
    val force: Boolean
)
