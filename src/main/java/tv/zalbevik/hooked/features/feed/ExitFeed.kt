/*
 * Singleton feed intent requesting that the user leave the feed.
 */
package tv.zalbevik.hooked.features.feed

object ExitFeed : FeedIntent()
