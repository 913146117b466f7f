/*
 * Intent carrying the keyword entered for a discover search.
 */
package tv.zalbevik.hooked.features.discover

data class SearchKeyword(val keyword: String) : DiscoverIntent()
