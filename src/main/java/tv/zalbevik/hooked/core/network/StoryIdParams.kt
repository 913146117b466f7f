/*
 * Parameters holding nothing but one story id string, with no default and no other fields.
 */
package tv.zalbevik.hooked.core.network

data class StoryIdParams(
    val id: String
)
