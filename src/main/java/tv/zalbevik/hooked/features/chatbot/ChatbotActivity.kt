/*
 * Runs the chatbot screen. It reads the conversation id, uid, open path and notification type from
 * the launching Intent, then starts the view model with InitialiaseChatbot. Lifecycle events go to
 * the view model as ResumeChatbot, ExitChatbot and DestroyChatbot. The view model replies with
 * ChatbotState values, and render() applies each one to the AudioChatView: it shows the character,
 * plays audio replies, and sets the status text and record-button tint. Recognized speech goes
 * back as SendChatbotMessage. Microphone permission is checked when the chat view appears and
 * again through the record callback.
 */
package tv.zalbevik.hooked.features.chatbot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import org.koin.android.ext.android.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.HookedDialog
import tv.zalbevik.hooked.core.IView
import tv.zalbevik.hooked.core.common.show

class ChatbotActivity : IView<ChatbotIntent, ChatbotState, ChatbotViewModel>() {
    override val viewModel: ChatbotViewModel by inject()
    override val preferences: SharedPreferences by inject()

    private val analytics: Analytics by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatbot)
        Log.d("ChatbotActivity", "onCreate")

        // All four extras are force-unwrapped, so launching without any one of them throws here;
        // the casts need the same types that getChatbotIntent stores.
        val conversationId = intent.getStringExtra(CONVERSATION_ID)!!
        val uid = intent.getStringExtra(IDENTITY_UID)!!
        val path = intent.getSerializableExtra("open_path")!! as CHAT_PATH
        val type = intent.getSerializableExtra(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type)!! as CHATBOT_NOTIFICATION_TYPE

        // commit() writes synchronously, so the "chatbotDialogData" key is already gone when
        // InitialiaseChatbot is emitted on the next line.
        preferences.edit().remove("chatbotDialogData").commit()
        emitIntent(InitialiaseChatbot(uid, conversationId))

        // The speech recognizer is cleared before finish(), the same order used when a response
        // closes the conversation.
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            findViewById<AudioChatView>(R.id.chatView).clearSpeechRecognizer()
            finish()
        }

        // This runs on every onCreate, so a recreated activity tracks the screen again and also
        // emits InitialiaseChatbot again.
        analytics.trackChatbotShown(uid, path.path, type.type)
    }

    override fun onStart() {
        super.onStart()
        Log.d("ChatbotActivity", "onStart")
    }

    override fun onResume() {
        super.onResume()
        Log.d("ChatbotActivity", "onResume")
        // This is emitted on every resume, including the first one, which comes right after
        // InitialiaseChatbot in onCreate.
        emitIntent(ResumeChatbot)
    }

    override fun onPause() {
        Log.d("ChatbotActivity", "onPause")
        super.onPause()
    }

    override fun onStop() {
        Log.d("ChatbotActivity", "onStop")
        // ExitChatbot is tied to onStop rather than onPause, so a screen that is only partly
        // covered keeps the chatbot session running.
        emitIntent(ExitChatbot)
        super.onStop()
    }

    override fun onDestroy() {
        Log.d("ChatbotActivity", "onDestroy")
        // The view model is told first, then the local dismiss broadcast is sent, both before
        // super.onDestroy() while the activity is still usable as a Context.
        emitIntent(DestroyChatbot)
        broadcastDismissIntent()
        super.onDestroy()
    }

    /**
     * Ignore leaves the screen untouched. The record button is untinted only in ShowRecordState;
     * every other drawing state tints it dark gray.
     */
    override fun render(state: ChatbotState) {
        when (state) {
            is ShowChatView -> {
                val chatView = findViewById<AudioChatView>(R.id.chatView)
                chatView.show()
                Glide.with(this)
                    .load(state.character.pictureUrl)
                    .into(
                        findViewById<AudioChatView>(R.id.chatView).findViewById<CircleImageView>(
                            R.id.characterImg
                        )
                    )
                findViewById<AudioChatView>(R.id.chatView).findViewById<TextView>(R.id.characterName).text =
                    state.character.name

                // The permission is requested as soon as the chat view is shown, before the user
                // ever presses record.
                checkPermission()

                // First callback sends the recognized speech, second re-checks the mic permission
                findViewById<AudioChatView>(R.id.chatView).setOnRecord(
                    {
                        // The conversation id and character name are captured from this
                        // ShowChatView state, so later recordings keep using them while other
                        // states render.
                        emitIntent(SendChatbotMessage(it, state.conversationId, state.character.name))
                    },
                    {
                        checkPermission()
                    }
                )
                ImageViewCompat.setImageTintList(
                    findViewById<AudioChatView>(R.id.chatView).findViewById<ImageView>(R.id.record),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.hooked_dark_gray))
                )
            }
            is ShowChatMessage -> {
                analytics.trackChatbotMessageSent(
                    state.uid,
                    state.index,
                    state.options.askNotificationPermission,
                    state.options.closeConversation,
                    state.metadata.response.triggeredNextConversation,
                    state.metadata.response.promptIndex
                )

                // The end callback is attached only when there is audio, so a response without
                // audio never reaches either finish() or MessageEnded.
                if (state.audioMessage != null) {
                    findViewById<AudioChatView>(R.id.chatView)
                        .playResponse(state.audioMessage!!) {
                            Log.d("Chatbot", "Ended callback")
                            // If closeConversation is set, the screen closes once playback ends;
                            // otherwise MessageEnded tells the view model the reply has finished.
                            if (state.options.closeConversation) {
                                findViewById<AudioChatView>(R.id.chatView).clearSpeechRecognizer()
                                finish()
                            } else {
                                emitIntent(MessageEnded)
                            }
                        }
                }
                // The dark gray tint is applied right away, whether or not audio is still playing.
                ImageViewCompat.setImageTintList(
                    findViewById<AudioChatView>(R.id.chatView).findViewById<ImageView>(R.id.record),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.hooked_dark_gray))
                )
            }
            is ShowRecordState -> {
                val status = findViewById<AudioChatView>(R.id.chatView).findViewById<TextView>(R.id.statusTxt)
                status.show()
                findViewById<AudioChatView>(R.id.chatView).findViewById<TextView>(R.id.statusTxt).text =
                    "Push to talk"
                ImageViewCompat.setImageTintList(
                    findViewById<AudioChatView>(R.id.chatView).findViewById<ImageView>(R.id.record),
                    null
                )
            }
            is ShowWaitingResponseState -> {
                val status = findViewById<AudioChatView>(R.id.chatView).findViewById<TextView>(R.id.statusTxt)
                status.show()
                val loadingAnim =
                    findViewById<AudioChatView>(R.id.chatView).findViewById<LottieAnimationView>(R.id.loadingAnim)
                loadingAnim.show()
                findViewById<AudioChatView>(R.id.chatView).findViewById<TextView>(R.id.statusTxt).text =
                    "${state.name} is responding..."
                ImageViewCompat.setImageTintList(
                    findViewById<AudioChatView>(R.id.chatView).findViewById<ImageView>(R.id.record),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.hooked_dark_gray))
                )
            }
            is ShowChatbotError -> {
                // The error string is shown as-is in the shared dialog.
                showDialog(state.error)
            }
            is Ignore -> {}
        }
    }

    private fun broadcastDismissIntent() {
        // The intent has only the "dismissChatbot" action and no extras; only receivers registered
        // through LocalBroadcastManager in this process get it.
        val dismissIntent = Intent("dismissChatbot")
        LocalBroadcastManager.getInstance(this).sendBroadcast(dismissIntent)
    }

    private fun checkPermission() {
        // Nothing happens when RECORD_AUDIO is already granted. Otherwise the system returns the
        // answer to onRequestPermissionsResult with MIC_PERMISSION_REQUEST_CODE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("Chatbot", "permission not granted")
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                MIC_PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MIC_PERMISSION_REQUEST_CODE) {
            permissions.forEach {
                Log.d("Chatbot", "permissions$it")
            }
            grantResults.forEach {
                Log.d("Chatbot", "grant:$it")
            }
            // Only index 0 is checked because only RECORD_AUDIO is requested. An empty result
            // array shows no dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showDialog("Push to talk will not work without permission to access your microphone. Please accept the permission in your app settings.")
            }
        }
    }

    private fun showDialog(message: String) {
        // No check is made for an existing "dialog" fragment, so each call adds another dialog.
        val ft = supportFragmentManager.beginTransaction()
        HookedDialog.createDialog(message).show(ft, "dialog")
    }

    companion object {
        fun getChatbotIntent(
            context: Context,
            uid: String,
            conversationId: String,
            path: CHAT_PATH,
            type: CHATBOT_NOTIFICATION_TYPE
        ): Intent {
            // The keys must match the ones onCreate reads. The path and type are stored as
            // Serializable extras.
            return Intent(context, ChatbotActivity::class.java).apply {
                putExtra(CONVERSATION_ID, conversationId)
                putExtra("open_path", path)
                putExtra(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type, type)
                putExtra(IDENTITY_UID, uid)
            }
        }
    }
}
