/*
 * Chatbot conversation record with id, completion flag, character and notification.
 */
package tv.zalbevik.hooked.core.network

import tv.zalbevik.hooked.models.Character

data class Conversation(
    val completed: Boolean,
    val character: Character,
    val notification: Notification,
    val id: String
)
