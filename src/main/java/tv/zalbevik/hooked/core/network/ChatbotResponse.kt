/*
 * Response wrapping one chatbot Conversation in its conversation field.
 */
package tv.zalbevik.hooked.core.network

data class ChatbotResponse(
    val conversation: Conversation
)
