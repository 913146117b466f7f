/*
 * Carries only a success flag and no other data.
 */
package tv.zalbevik.hooked.core.network

data class PublisherResponse(
    val success: Boolean
)
