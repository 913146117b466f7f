/*
 * Holds a chat character's id, display name and picture URL.
 */
package tv.zalbevik.hooked.features.chatbot

data class ChatbotCharacter(
    val id: String,
    val name: String,
    val pictureUrl: String
)
