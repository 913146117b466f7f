/*
 * Feed state object that signals previews to stop; it carries no data.
 */
package tv.zalbevik.hooked.features.feed

object StopPreviews : FeedState()
