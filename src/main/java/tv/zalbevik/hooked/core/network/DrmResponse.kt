/*
 * Response carrying a DRM license as a single string.
 */
package tv.zalbevik.hooked.core.network

data class DrmResponse(
    val license: String
)
