/*
 * Wraps one Response, passed unchanged from audio replies to ShowChatMessage.
 */
package tv.zalbevik.hooked.features.chatbot

data class Metadata(
    val response: Response
)
