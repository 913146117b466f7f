/*
 * Story intent carrying a paywall type; the video timer sends it with VIDEO.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.features.paywall.PaywallType

data class SpeedUp(val type: PaywallType) : StoryIntent()
