/*
 * Singleton feed state signalling that the genre list should close.
 */
package tv.zalbevik.hooked.features.feed

object CloseGenresState : FeedState()
