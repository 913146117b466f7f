/*
 * The sealed base for the states that the episodes sheet renders.
 */
package tv.zalbevik.hooked.features.episodes

import tv.zalbevik.hooked.core.State

sealed class EpisodesState : State
