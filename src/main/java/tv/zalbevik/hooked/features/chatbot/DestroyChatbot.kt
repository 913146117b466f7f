/*
 * Intent that disconnects, drops the socket and resets the index to zero.
 */
package tv.zalbevik.hooked.features.chatbot

object DestroyChatbot: ChatbotIntent()
