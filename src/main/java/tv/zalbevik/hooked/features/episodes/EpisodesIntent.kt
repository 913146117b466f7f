/*
 * The sealed base for the intents that the episodes view model processes.
 */
package tv.zalbevik.hooked.features.episodes

import tv.zalbevik.hooked.core.Intent

sealed class EpisodesIntent : Intent
