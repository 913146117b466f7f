/*
 * Pairs a uid string with a percentTest value stored as a Double.
 */
package tv.zalbevik.hooked.core.network

data class SplitTest(val uid: String, val percentTest: Double)
