/*
 * Sealed root of the discover screen's intents, so handlers can match every case.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.Intent

sealed class DiscoverIntent : Intent
