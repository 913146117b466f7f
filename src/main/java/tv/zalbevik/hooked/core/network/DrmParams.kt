/*
 * Parameters pairing a DRM challenge string with a video id.
 */
package tv.zalbevik.hooked.core.network

data class DrmParams(
    val drmChallenge: String,
    val videoId: String
)
