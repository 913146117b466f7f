/*
 * A DiscoverIntent singleton with no data, sent when the channel area is tapped.
 */
package tv.zalbevik.hooked.features.discover

object CloseChannels : DiscoverIntent()
