/*
 * Plain record whose subscriberRestricted flag feeds Story.canAccessContent.
 */
package tv.zalbevik.hooked.models

data class ContentPolicy(
    val publisher: String,
    val description: String,
    val subscriberRestricted: Boolean
)
