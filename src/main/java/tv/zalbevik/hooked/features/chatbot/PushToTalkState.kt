/*
 * Five phases of a push-to-talk control, from loading through talking.
 */
package tv.zalbevik.hooked.features.chatbot

enum class PushToTalkState {
    LOADING,
    IDLE,
    RECORDING,
    AWAITING_RESPONSE,
    TALKING
}
