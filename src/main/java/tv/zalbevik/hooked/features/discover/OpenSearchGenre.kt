/*
 * A DiscoverState giving a genre by display name and id.
 */
package tv.zalbevik.hooked.features.discover

data class OpenSearchGenre(
    val genreName: String,
    val genreId: String
): DiscoverState()
