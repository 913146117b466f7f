package tv.zalbevik.hooked.features.chatbot

/**
 * Where a chatbot conversation was opened from, as analytics names it.
 */
enum class CHAT_PATH(val path: String) {
    IN_APP("in_app"),
    NOTIFICATION_CENTER("notification_center"),
    PROFILE("profile")
}
