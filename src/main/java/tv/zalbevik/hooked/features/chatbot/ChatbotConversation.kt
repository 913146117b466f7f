/*
 * Groups a chatbot character with its notification and a conversation id.
 */
package tv.zalbevik.hooked.features.chatbot

import tv.zalbevik.hooked.core.network.Notification

data class ChatbotConversation(val character: ChatbotCharacter, val notification: Notification, val id: String)
