/*
 * Holds one chatbot notification's conversation, character name and picture, message, title, type
 * and flags.
 */
package tv.zalbevik.hooked.features.chatbot

data class ChatbotNotification(
    val conversationId: String,
    val characterName: String,
    val characterPictureUrl: String,
    val message: String,
    val title: String,
    val type: String,
    val isCallback: Boolean,
    val characterIdentityUID: String,
)
