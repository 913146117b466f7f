/*
 * One shared state, emitted before episodes arrive for each InitialiseEpisodes.
 */
package tv.zalbevik.hooked.features.episodes

object LoadingState: EpisodesState()
