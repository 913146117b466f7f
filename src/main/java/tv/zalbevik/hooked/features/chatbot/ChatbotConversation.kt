package tv.zalbevik.hooked.features.chatbot

/**
 * Ties a character and its first notification to one conversation id.
 */
data class ChatbotConversation(val character: ChatbotCharacter, val notification: ChatbotNotification, val id: String)
