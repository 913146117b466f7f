/*
 * Discover intent for a search bar tap; it holds no data, so one shared object serves.
 */
package tv.zalbevik.hooked.features.discover

object ClickSearchBar : DiscoverIntent()
