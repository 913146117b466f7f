package tv.zalbevik.hooked.features.chatbot

/**
 * A spoken reply: the audio comes base64 encoded, with the reply's options and metadata.
 */
data class AudioMessage(
    val options: Options,
    val conversationId: String,
    val sender: String,
    val audio: String,
    val metadata: Metadata
)
