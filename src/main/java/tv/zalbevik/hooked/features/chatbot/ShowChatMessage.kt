/*
 * Chatbot state for one message whose text and audio bytes may each be null, with its index,
 * options and metadata.
 */
package tv.zalbevik.hooked.features.chatbot

data class ShowChatMessage(
    val uid: String,
    val name: String,
    val conversationId: String,
    val message: String?,
    val audioMessage: ByteArray?,
    val index: Int,
    val options: Options,
    val metadata: Metadata
) : ChatbotState()
