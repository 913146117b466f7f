/*
 * Message list returned by getMessages for a story, as a Result.
 */
package tv.zalbevik.hooked.core.network

import tv.zalbevik.hooked.models.Message

data class MessageResult(val messages: List<Message>) : Result()
