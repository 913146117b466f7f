/*
 * Declares the ChatbotAdapter class, which has no body or members.
 */
package tv.zalbevik.hooked.features.chatbot

class ChatbotAdapter
