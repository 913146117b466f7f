/*
 * Single-method callback interface that hands over uid, conversation id, path and type through
 * onAcceptChatbot.
 */
package tv.zalbevik.hooked.core

import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.CHAT_PATH

interface ChatbotDialogListener {
    fun onAcceptChatbot(uid: String, conversationId: String, path: CHAT_PATH, type: CHATBOT_NOTIFICATION_TYPE)
}
