/*
 * A DiscoverIntent singleton with no data of its own.
 */
package tv.zalbevik.hooked.features.discover

object InitializeDiscover : DiscoverIntent()
