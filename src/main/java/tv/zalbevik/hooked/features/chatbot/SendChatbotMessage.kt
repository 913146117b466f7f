/*
 * Chatbot intent carrying message text plus the conversation id and character name.
 */
package tv.zalbevik.hooked.features.chatbot

data class SendChatbotMessage(
    val message: String,
    val conversationId: String,
    val characterName: String
): ChatbotIntent()
