/*
 * Plain value, neither state nor intent, grouping text with sender, conversation id and options.
 */
package tv.zalbevik.hooked.features.chatbot

data class TextMessage(
    val options: Options,
    val conversationId: String,
    val sender: String,
    val text: String
)
