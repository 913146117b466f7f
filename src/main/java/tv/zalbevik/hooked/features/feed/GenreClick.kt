/*
 * A data-free FeedIntent, so every genre click is one shared instance.
 */
package tv.zalbevik.hooked.features.feed

object GenreClick: FeedIntent()
