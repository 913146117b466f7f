package tv.zalbevik.hooked.core.network

/**
 * The message that opens a chatbot conversation.
 */
data class Notification(val text: String)
