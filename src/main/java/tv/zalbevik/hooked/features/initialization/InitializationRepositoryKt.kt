/*
 * Holds the preference and remote-config key names used by the initialization code, plus a random
 * pick among the three paywall variants.
 */
package tv.zalbevik.hooked.features.initialization

const val THUMBNAIL_HOVER = "thumbnailHoverLength_android"
const val REGISTRATION_INTERSTITIAL = "showRegistrationAfter_hfa"
const val PODCAST_INTERSTITIAL = "showPodcastInterstitialAfter_hfa"
const val MUX_SAMPLING = "muxSamplePercentage_hfa"
const val FREE_ACCESS = "freeAccess_hfa"

const val STORY_TEST_SCARY = "StoryTestUID_scary"
const val STORY_TEST_ROMANTIC = "StoryTestUID_romantic"

const val INACTIVE_CONTENT_TEST = "inactiveContentTest"
const val CONTENT_TEST_DROP_IN_FEED = "contentTestDropInFeed"

const val INSIGHT_TEST = "InsightTest"
const val INACTIVE_INSIGHT_TEST = "inactiveInsightTest"

const val COHORTS_ASSIGNED = "cohorts_assigned"
const val LANGUAGE_ASSIGNED = "language_assigned"
const val LAST_SESSION_REFRESH = "session_refresh"

/**
 * Draws once and steps through equal thirds. With 0.5, CONTROL fails (0.333333333 < 0.5), the draw
 * drops to about 0.167 and TILE is returned. CONTROL is the fallback for the sliver above three
 * thirds.
 */
fun PaywallVariants.pickPaywallVariant() : PaywallVariants {
    val percentMap = arrayOf(PaywallVariants.CONTROL, PaywallVariants.TILE, PaywallVariants.TTV)
    var percent = Math.random()

    percentMap.forEach {
        if (0.333333333 >= percent) {
            return it
        }
        percent -= 0.333333333
    }

    return PaywallVariants.CONTROL
}
