/*
 * Settings for one split test: its uid, percentTest value and FTUX flags.
 */
package tv.zalbevik.hooked.core.network

data class ContentSplitTest(
    val uid: String,
    val percentTest: Double,
    val freeFTUX: Boolean,
    val preventFTUXExit: Boolean,
    val dropInFeed: Boolean
)
