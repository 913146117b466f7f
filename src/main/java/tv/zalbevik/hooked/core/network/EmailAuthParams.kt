package tv.zalbevik.hooked.core.network

/**
 * Logs in with an email and password.
 */
data class EmailAuthParams(val email: String, val password: String)
