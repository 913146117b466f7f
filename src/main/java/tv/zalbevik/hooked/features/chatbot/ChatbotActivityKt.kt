/*
 * Intent extra keys and the microphone permission request code the chatbot activity uses.
 */
@file:JvmName("ChatbotActivityKt")

package tv.zalbevik.hooked.features.chatbot

const val CONVERSATION_ID = "conversationId"
const val IDENTITY_UID = "identityUid"
const val MIC_PERMISSION_REQUEST_CODE = 44
