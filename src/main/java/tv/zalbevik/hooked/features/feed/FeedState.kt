package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.State

/**
 * Sealed, so every state must be declared in this module and `when` checks coverage.
 */
sealed class FeedState() : State
