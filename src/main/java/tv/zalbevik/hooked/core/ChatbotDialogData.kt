/*
 * Immutable data class holding user, message, picture and conversation fields plus a chat path and
 * notification type.
 */
package tv.zalbevik.hooked.core

import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.CHAT_PATH

data class ChatbotDialogData (
    val uid: String,
    val name: String,
    val message: String,
    val pictureUrl: String,
    val conversationId: String,
    val path: CHAT_PATH,
    val type: CHATBOT_NOTIFICATION_TYPE
    )
