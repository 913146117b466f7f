/*
 * Gson target for the conversation_ready socket payload, wrapping one conversation.
 */
package tv.zalbevik.hooked.features.chatbot

data class ChatbotReady(
    val conversation: ChatbotConversation
)
