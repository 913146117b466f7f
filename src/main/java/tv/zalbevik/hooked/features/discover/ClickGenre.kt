/*
 * Discover intent for a tapped genre, carrying its name and id.
 */
package tv.zalbevik.hooked.features.discover

data class ClickGenre(val genreName: String, val genreId: String) : DiscoverIntent()
