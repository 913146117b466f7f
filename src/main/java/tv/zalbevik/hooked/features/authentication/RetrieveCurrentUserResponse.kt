package tv.zalbevik.hooked.features.authentication

import java.util.Date

/**
 * Any change in this class will affect the request/response
 * with the auth service
 */
data class RetrieveCurrentUserResponse(
    val objectIdval: String,
    val createdAt: Date,
    val updatedAt: Date,
    val lastSeenAt: Date?,
    val preferredLanguage: String?,
    val watchedCount: Int?,
    val permanentSuperhoot: Boolean?
)
