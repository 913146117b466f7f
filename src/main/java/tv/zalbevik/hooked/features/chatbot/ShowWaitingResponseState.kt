/*
 * Chatbot state carrying only a name, without any message text or audio.
 */
package tv.zalbevik.hooked.features.chatbot

data class ShowWaitingResponseState(
    val name: String
) : ChatbotState()
