package tv.zalbevik.hooked.features

/**
 * Shared constants; string values should stay distinct so lookups by these keys don't collide.
 */
const val PASS = "password"
const val EMAIL = "email"
const val ACCESS_TOKEN = "accessToken"
const val REGISTER = 202
