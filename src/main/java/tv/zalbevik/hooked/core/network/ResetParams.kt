package tv.zalbevik.hooked.core.network

/**
 * Asks for a password reset mail.
 */
data class ResetParams(val email: String)
