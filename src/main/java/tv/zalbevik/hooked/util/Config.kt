/*
 * Declares top-level string constants for the Parse, in-app billing, Amplitude and AppsFlyer keys.
 */
package tv.zalbevik.hooked.util

@JvmField val PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID"
@JvmField val PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY"

/**
 * Const values are copied into each call site when compiled.
 */
const val IN_APP_BILLING_KEY = "YOUR_IN_APP_BILLING_KEY"
const val IN_APP_BILLING_PAYLOAD_STRING = "YOUR_IN_APP_BILLING_PAYLOAD_STRING"
const val AMPLITUDE_API_KEY = "YOUR_AMPLITUDE_API_KEY"
const val APP_FLYERS_KEY = "YOUR_APP_FLYERS_KEY"
