/*
 * Names the local broadcast action sent when a chatbot dialog closes.
 */
@file:JvmName("ChatbotDialogKt")

package tv.zalbevik.hooked.features.chatbot

const val DISMISS_CHABOT = "dismissChatbot"
