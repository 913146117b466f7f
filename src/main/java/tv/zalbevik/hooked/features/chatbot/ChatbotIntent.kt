/*
 * This is the sealed root for chatbot intents, and its subclasses must share this package and
 * module.
 */
package tv.zalbevik.hooked.features.chatbot

import tv.zalbevik.hooked.core.Intent

sealed class ChatbotIntent : Intent
