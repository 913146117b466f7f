/*
 * Feed intent object for a volume-up click; it carries no data.
 */
package tv.zalbevik.hooked.features.feed

object VolumeUpClick : FeedIntent()
