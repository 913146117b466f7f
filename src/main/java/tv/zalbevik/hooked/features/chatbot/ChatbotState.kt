/*
 * Sealed base type for the states that ChatbotViewModel produces.
 */
package tv.zalbevik.hooked.features.chatbot

import tv.zalbevik.hooked.core.State

sealed class ChatbotState : State
