/*
 * Per-reply flags; a true closeConversation makes the view model disconnect.
 */
package tv.zalbevik.hooked.features.chatbot

data class Options(
    val askNotificationPermission: Boolean,
    val closeConversation: Boolean
)
