/*
 * StoryState carrying the current uid, the series id and an optional season index.
 */
package tv.zalbevik.hooked.features.story

/**
 * seasonIndex defaults to null, so callers can leave the season unspecified.
 */
data class ShowEpisodes(
    val currentUid: String,
    val seriesId: String,
    val seasonIndex: Int? = null
) : StoryState()
