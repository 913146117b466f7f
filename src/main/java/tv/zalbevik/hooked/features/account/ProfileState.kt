/*
 * Sealed base type for the profile screen's states, typed as the core State.
 */
package tv.zalbevik.hooked.features.account

import tv.zalbevik.hooked.core.State

sealed class ProfileState : State
