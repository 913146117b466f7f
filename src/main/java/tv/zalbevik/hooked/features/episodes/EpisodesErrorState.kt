/*
 * An error state that carries no data; the sheet draws nothing for it.
 */
package tv.zalbevik.hooked.features.episodes

object EpisodesErrorState : EpisodesState()
