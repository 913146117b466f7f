/*
 * Wraps an optional DASH Format whose paths Urls tries before the clear HLS ones.
 */
package tv.zalbevik.hooked.models

data class Widevine(
    val dash: Format?
)
