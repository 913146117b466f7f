/*
 * A FeedIntent singleton with no data of its own.
 */
package tv.zalbevik.hooked.features.feed

object InitializeFeed : FeedIntent()
