/*
 * Singleton feed state used while the feed is loading.
 */
package tv.zalbevik.hooked.features.feed

object FeedLoadingState : FeedState()
