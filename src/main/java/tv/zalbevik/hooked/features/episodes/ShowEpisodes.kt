/*
 * State with the loaded episodes; seasonIndex is copied from the InitialiseEpisodes intent.
 */
package tv.zalbevik.hooked.features.episodes

import tv.zalbevik.hooked.core.network.NewStory

data class ShowEpisodes(
    val currentUid: String,
    val episodes: List<NewStory>,
    val seasonIndex: Int? = null
): EpisodesState()
