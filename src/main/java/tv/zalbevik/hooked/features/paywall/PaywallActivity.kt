package tv.zalbevik.hooked.features.paywall

internal const val STORY_UID = "uid"
internal const val IN_APP_EXTRA = "sku"
internal const val PAYWALL_TYPE_EXTRA = "paywallType"
internal const val PAYWALL_MULTIPLE = "hasMultiplePaywalls"


/**
 * These result codes are compared by value, so keep all four distinct and unchanged.
 */
internal const val PAYWALL_CLOSE = 10

internal const val PAYWALL_SUPERHOOT_BYPASS = 13

internal const val PAYWALL_SUBSCRIBED = 200

internal const val PAYWALL_CLOSE_RESTRICTED = 210
