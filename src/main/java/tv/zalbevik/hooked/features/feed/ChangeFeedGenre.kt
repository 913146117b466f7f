/*
 * Feed intent asking to switch the feed to another genre.
 */
package tv.zalbevik.hooked.features.feed

data class ChangeFeedGenre(val channel: Genre) : FeedIntent()
