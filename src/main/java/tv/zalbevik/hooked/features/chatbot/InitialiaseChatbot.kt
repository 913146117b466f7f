/*
 * Intent opening the socket; conversationId also keys the saved reply index.
 */
package tv.zalbevik.hooked.features.chatbot

data class InitialiaseChatbot(
    val uid: String,
    val conversationId: String
): ChatbotIntent()
