/*
 * Preference keys and time units used by PaywallManager.
 */
@file:JvmName("PaywallManagerKt")

package tv.zalbevik.hooked.features.paywall

// Timer Config
const val TIMER_MIN_DURATION = "timerMinDuration"
const val TIMER_MAX_DURATION = "timerMaxDuration"
const val LAST_TIMER = "lastTimerViewShowed"
const val TIMER_CURRENT_DURATION = "timerCurrentDuration"
const val AUDIO_CREDIT = "audioCredit"
const val LAUNCH_PAYWALL_SHOWN = "launchPaywallShown"

// Utility
const val ONE_SECOND = 1000
/**
 * 60,000 ms, multiplied by the minute-based timer durations.
 */
const val ONE_MINUTE = 60 * ONE_SECOND

/**
 * Ad window length in seconds, used by adsTimeLeft.
 */
val EXPECTED_ADS_DURATION = 120
