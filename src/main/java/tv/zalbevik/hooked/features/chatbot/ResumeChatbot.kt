/*
 * Payload-free chatbot intent, so every use shares this one singleton instance.
 */
package tv.zalbevik.hooked.features.chatbot

object ResumeChatbot : ChatbotIntent()
