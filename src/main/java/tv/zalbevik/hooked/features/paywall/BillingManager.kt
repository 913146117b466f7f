package tv.zalbevik.hooked.features.paywall

/**
 * Only the string value matters to readers, so keep it unchanged when renaming.
 */
internal const val ACCOUNT_HOLD = "accountHold"
