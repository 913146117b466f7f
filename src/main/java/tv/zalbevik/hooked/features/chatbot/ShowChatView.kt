/*
 * Chatbot state pairing a conversation id with its chatbot character.
 */
package tv.zalbevik.hooked.features.chatbot

data class ShowChatView(
    val conversationId: String,
    val character: ChatbotCharacter
) : ChatbotState()
