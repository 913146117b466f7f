/*
 * Holds the playback data for one video: its URL, aspect ratio, paywall times and credits time.
 */
package tv.zalbevik.hooked.core.network

data class Video (
    val videoURL: String,
    val ratio: Double,
    val paywallTimes: ArrayList<Int>,
    val creditsTime: Double
)
