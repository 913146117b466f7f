/*
 * Feed intent with no data that asks to close the genre list.
 */
package tv.zalbevik.hooked.features.feed

object CloseGenres : FeedIntent()
