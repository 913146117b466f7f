/*
 * Holds only the current story's UID, as the single parameter for a next-episode request.
 */
package tv.zalbevik.hooked.core.network

data class NextEpisodeParams(
    val currentStoryUID: String
)
