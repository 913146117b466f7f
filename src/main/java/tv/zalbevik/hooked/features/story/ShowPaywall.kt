/*
 * Story state that pairs a PaywallType with a NewStory, plus an optional timeLeft that defaults to
 * null.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.paywall.PaywallType

data class ShowPaywall(val type: PaywallType, val story: NewStory, val timeLeft: Long? = null) : StoryState()
