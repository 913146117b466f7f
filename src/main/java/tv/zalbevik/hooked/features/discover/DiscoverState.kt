/*
 * Sealed root for every state the discover view model emits.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.State

sealed class DiscoverState : State
