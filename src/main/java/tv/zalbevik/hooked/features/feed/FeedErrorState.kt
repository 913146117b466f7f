/*
 * Singleton feed state signalling that loading the feed failed.
 */
package tv.zalbevik.hooked.features.feed

object FeedErrorState : FeedState()
