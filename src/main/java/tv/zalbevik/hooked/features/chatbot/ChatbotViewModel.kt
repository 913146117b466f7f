/*
 * Turns chatbot intents into view states over a socket.io connection to the chatbot service.
 * InitialiaseChatbot builds the socket, registers the server event handlers and connects. Later
 * socket events push states through emitState, outside the returned stream, while each intent
 * branch returns one immediate state, often Ignore. The socket and message index are shared by all
 * branches. Messages are only emitted after InitialiaseChatbot, and DestroyChatbot clears both.
 */
package tv.zalbevik.hooked.features.chatbot

import android.content.SharedPreferences
import android.util.Base64
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.Observable
import io.socket.client.IO
import io.socket.client.Socket

import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.core.IModel

class ChatbotViewModel(
    private val sharedPref: SharedPreferences,
): IModel<ChatbotIntent, ChatbotState>() {

    /**
     * Set by InitialiaseChatbot and nulled by DestroyChatbot; while it is null, send, exit and
     * resume leave the connection untouched.
     */
    var socket: Socket? = null

    /**
     * Count of audio replies in the current conversation, mirrored into SharedPreferences under
     * the conversation id so it carries across new view models.
     */
    var index = 0

    override fun Observable<ChatbotIntent>.intentToViewState(): Observable<ChatbotState> =
        flatMap<ChatbotState> { intent ->
            when (intent) {
                is InitialiaseChatbot -> {
                    // Resumes counting where it stopped: a stored 3 means the next audio reply
                    // gets index 4, and an unseen conversation id starts at 0.
                    index = sharedPref.getInt(intent.conversationId, 0)
                    // The session token from preferences and the application id travel as query
                    // parameters of the connection request.
                    val query = "x-parse-session-token=${sharedPref.getString(
                        "sessionToken",
                        null
                    )}&x-parse-application-id=YOUR_PARSE_APP_ID"
                    val options = IO.Options()
                    options.path = "/websocket"
                    options.transports = arrayOf("websocket")
                    options.query = query
                    // Namespace /chatbot/v1 on the configured host, reached through the /websocket
                    // path with websocket as the only transport.
                    val chatSocket = IO.socket("${BuildConfig.CHATBOT_URL}/chatbot/v1", options)
                    socket = chatSocket
                    // Starting the conversation is tied to each connect event, so a reconnect
                    // through ResumeChatbot asks for the conversation again, with audio replies.
                    socket!!.on(Socket.EVENT_CONNECT) {
                        Log.d("Chatbot", "connected")
                        socket?.emit(
                            "start_conversation",
                            JsonObject().apply {
                                addProperty("conversationId", intent.conversationId)
                                addProperty("responseFormat", "AUDIO")
                            }
                        )
                    }.on("reconnect") {
                    }.on("conversation_ready") {
                        Log.d("Chatbot", "conversation_ready")
                        for (item in it) {
                            Log.d("Chatbot", item.toString())
                        }
                        // Only the first event argument is parsed; the rest are only logged.
                        val conversation = Gson().fromJson(
                            it[0].toString(),
                            ChatbotReady::class.java
                        )
                        emitState(ShowChatView(conversation.conversation.id, conversation.conversation.character))
                    }.on("start_conversation_error") {
                        Log.d("Chatbot", "start_conversation_error")
                        for (item in it) {
                            Log.d("Chatbot", item.toString())
                        }
                        // Server error details go only to the log; the view gets a fixed message.
                        emitState(ShowChatbotError("This conversation is not available"))
                    }.on("send_message_error") {
                        Log.d("Chatbot", "send_message_error")
                        for (item in it) {
                            Log.d("Chatbot", item.toString())
                        }
                        emitState(ShowChatbotError("Your message couldn't be sent"))
                    }.on("receive_message_text") {
                        Log.d("Chatbot", "receive_message_text")
                    }.on("receive_message_audio") {
                        Log.d("Chatbot", "receive_message_audio : ${it[0]}")
                        val message = Gson().fromJson(
                            it[0].toString(),
                            AudioMessage::class.java
                        )
                        Log.d("Chatbot", "Message $message")
                        Log.d("Chatbot", "Metadata ${message.metadata}")
                        // Audio arrives as Base64 text and is decoded to raw bytes for
                        // ShowChatMessage.
                        val decodeBytes = Base64.decode(
                            message.audio,
                            Base64.DEFAULT
                        )
                        // A server-requested close disconnects here, yet this reply is still
                        // counted, saved and shown.
                        if (message.options.closeConversation == true) {
                            chatSocket.disconnect()
                        }
                        index++
                        val prefEditor = sharedPref.edit()
                        // commit saves synchronously before the state is emitted, so the stored
                        // index matches the one in ShowChatMessage.
                        prefEditor.putInt(intent.conversationId, index).commit()
                        emitState(
                            ShowChatMessage(
                                uid = intent.uid,
                                name = message.sender,
                                conversationId = intent.conversationId,
                                message = null,
                                audioMessage = decodeBytes,
                                index = index,
                                options = message.options,
                                metadata = message.metadata
                            ))
                    }
                    // Connect only after every handler above is attached, so the connect and ready
                    // events are not missed.
                    socket!!.connect()
                    Observable.just(Ignore)
                }
                is SendChatbotMessage -> {
                    socket?.emit(
                        "send_message",
                        JsonObject().apply {
                            addProperty("conversationId", intent.conversationId)
                            addProperty("text", intent.message)
                            addProperty("responseFormat", "AUDIO")
                        }
                    )
                    // The reply arrives later through receive_message_audio; this state only marks
                    // waiting on the named character.
                    Observable.just(ShowWaitingResponseState(name = intent.characterName))
                }
                is MessageEnded -> Observable.just(ShowRecordState)
                is ExitChatbot -> {
                    // Keeps the socket and index, so ResumeChatbot can reconnect to the same
                    // conversation.
                    socket?.disconnect()
                    Observable.just(Ignore)
                }
                is ResumeChatbot -> {
                    // Does nothing before InitialiaseChatbot, after DestroyChatbot, or while
                    // already connected.
                    if (socket != null && !socket!!.connected()) {
                        socket?.connect()
                    }
                    Observable.just(Ignore)
                }
                is DestroyChatbot -> {
                    // Full teardown; the next InitialiaseChatbot reloads the index from
                    // preferences anyway.
                    socket?.disconnect()
                    index = 0
                    socket = null
                    Observable.just(Ignore)
                }
            }
        }
}
