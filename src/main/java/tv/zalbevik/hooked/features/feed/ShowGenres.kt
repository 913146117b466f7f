/*
 * A feed state carrying no data, so one shared object suffices.
 */
package tv.zalbevik.hooked.features.feed

object ShowGenres : FeedState()
