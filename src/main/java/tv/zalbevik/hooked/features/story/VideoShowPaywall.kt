/*
 * Intent VideoPlayer sends with RESTRICTED_CONTENT or VIDEO to request a paywall.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.features.paywall.PaywallType

data class VideoShowPaywall(val type: PaywallType) : StoryIntent()
