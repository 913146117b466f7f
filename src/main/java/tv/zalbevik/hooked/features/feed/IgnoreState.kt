/*
 * A FeedState singleton with no data of its own.
 */
package tv.zalbevik.hooked.features.feed

object IgnoreState : FeedState()
