package tv.zalbevik.hooked.core.network

/**
 * Registers with a Facebook access token.
 */
data class RegisterFBParams(val accessToken: String)
