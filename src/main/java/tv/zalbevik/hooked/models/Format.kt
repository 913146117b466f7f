/*
 * Holds optional H.265 and H.264 paths, and Urls tries h265 first.
 */
package tv.zalbevik.hooked.models

data class Format(
    val h265: String?,
    val h264: String?
)
