/*
 * Payload-free chatbot state, so every use refers to this single instance.
 */
package tv.zalbevik.hooked.features.chatbot

object ShowRecordState : ChatbotState()
