/*
 * Wraps an optional HLS Format that Urls falls back to after Widevine DASH.
 */
package tv.zalbevik.hooked.models

data class Clear(
    val hls: Format?
)
