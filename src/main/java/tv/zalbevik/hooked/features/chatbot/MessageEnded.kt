/*
 * Intent that the view model answers with ShowRecordState.
 */
package tv.zalbevik.hooked.features.chatbot

object MessageEnded: ChatbotIntent()
