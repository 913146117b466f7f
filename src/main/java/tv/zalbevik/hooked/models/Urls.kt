/*
 * Builds one playable video URL by joining a base URL with the first stream path present in a
 * fixed order of protected DASH and clear HLS paths.
 */
package tv.zalbevik.hooked.models

import android.util.Log

data class Urls(
    val baseUrl: String?,
    val widevine: Widevine?,
    val clear: Clear?
) {

    //region Variables
    private val dash265 get() = widevine?.dash?.h265
    private val dash264 get() = widevine?.dash?.h264
    private val clear265 get() = clear?.hls?.h265
    private val clear264 get() = clear?.hls?.h264
    //endregion

    //region Methods
    fun getAvailableVideoUrl(): String? {
        Log.d("VideoUrls", "$baseUrl, $dash265, $dash264, $clear265, $clear264")
        // The order is Widevine DASH H.265, DASH H.264, clear HLS H.265, then HLS H.264; for
        // example, if only clear.hls.h264 is set, that path is used.
        val path = dash265 ?: dash264 ?: clear265 ?: clear264
        // Both parts are required: base B with path P gives "B/P", and if either is missing the
        // result is null.
        return if (baseUrl != null && path != null) "$baseUrl/$path" else null
    }
    //endregion
}
