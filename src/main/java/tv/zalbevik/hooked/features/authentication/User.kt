package tv.zalbevik.hooked.features.authentication

import java.util.Date

/**
 * Any change in this class will affect the request/response
 * with the auth service
 */
data class User(
    val id: String,
    val createdAt: Date,
    val updatedAt: Date,
    val email: String?,
    val lastSeenAt: String?,
    val preferredLanguage: String?,
    val watchedCount: Int,
    val permanentSuperhoot: Boolean?,
    val newChatbotConversationsAvailable: Boolean
)
