/*
 * Response wrapping a Discover object in its discover field.
 */
package tv.zalbevik.hooked.core.network

data class DiscoverResponse(
    val discover: Discover
)
