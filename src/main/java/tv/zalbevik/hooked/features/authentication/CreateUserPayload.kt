package tv.zalbevik.hooked.features.authentication

/**
 * Creates an anonymous user.
 */
data class CreateUserPayload(val userName: String, val password: String)
