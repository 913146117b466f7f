package tv.zalbevik.hooked.core.network

/**
 * Logs in with a Facebook access token.
 */
data class FacebookAuthParams(val accessToken: String)
