/*
 * Identifies an episode by its index, series, story and language; every field is required.
 */
package tv.zalbevik.hooked.core.network

data class PublisherStory(
    val episodeIndex: Int,
    val seriesId: String,
    val storyId: String,
    val language: String
)
