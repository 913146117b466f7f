/*
 * Intent to load a series' episodes, with seasonIndex passed through unchanged.
 */
package tv.zalbevik.hooked.features.episodes

data class InitialiseEpisodes(
    val currentUid: String,
    val seriesIdentifier: String,
    val seasonIndex: Int? = null
): EpisodesIntent()
