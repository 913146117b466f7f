/*
 * Chatbot state whose only payload is the error as a plain string.
 */
package tv.zalbevik.hooked.features.chatbot

data class ShowChatbotError(
    val error: String
) : ChatbotState()
