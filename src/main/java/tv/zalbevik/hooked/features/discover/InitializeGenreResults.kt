/*
 * A DiscoverIntent carrying a genre name and id; equality compares both.
 */
package tv.zalbevik.hooked.features.discover

data class InitializeGenreResults(
    val genreName: String,
    val genreId: String
): DiscoverIntent()
