package tv.zalbevik.hooked.core.network

/**
 * Asks whether an account has this email.
 */
data class VerifyEmailParams(val email: String)
