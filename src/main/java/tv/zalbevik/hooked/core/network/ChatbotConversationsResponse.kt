/*
 * Response wrapping a list of chatbot Conversation records under conversations.
 */
package tv.zalbevik.hooked.core.network

data class ChatbotConversationsResponse(
    val conversations: List<Conversation>
)
