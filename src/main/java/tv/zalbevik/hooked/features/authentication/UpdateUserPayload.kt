package tv.zalbevik.hooked.features.authentication

/**
 * Any change in this class will affect the request/response
 * with the auth service
 */
data class UpdateUserPayload(
    val lastSeenAt: String,
    val preferredLanguage: String
)
