/*
 * Intent that disconnects but keeps the socket, so resume can reconnect.
 */
package tv.zalbevik.hooked.features.chatbot

object ExitChatbot: ChatbotIntent()
