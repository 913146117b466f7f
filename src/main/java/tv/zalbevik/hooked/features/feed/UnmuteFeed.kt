/*
 * Feed state object for unmuting the feed; it carries no data.
 */
package tv.zalbevik.hooked.features.feed

object UnmuteFeed : FeedState()
