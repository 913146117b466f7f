/*
 * Plain value holding a narrative flag, a prompt index and a next-conversation flag.
 */
package tv.zalbevik.hooked.features.chatbot

data class Response(
    val narrative: Boolean,
    val promptIndex: Int,
    val triggeredNextConversation: Boolean
)
