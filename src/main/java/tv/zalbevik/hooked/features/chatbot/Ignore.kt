/*
 * State returned when an intent has no immediate visible result.
 */
package tv.zalbevik.hooked.features.chatbot

object Ignore: ChatbotState()
