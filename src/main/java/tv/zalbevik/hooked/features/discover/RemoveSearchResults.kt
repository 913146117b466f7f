/*
 * Intent asking the discover screen to drop its current search results.
 */
package tv.zalbevik.hooked.features.discover

object RemoveSearchResults : DiscoverIntent()
