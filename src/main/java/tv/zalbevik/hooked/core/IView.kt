/*
 * Base activity for an intent/state pattern. In onCreate it subscribes to the view model's state
 * stream and calls render on the main thread for each emitted state, while emitIntent forwards
 * user intents to the view model. While resumed, it listens for local "pushIntent" broadcasts and
 * turns each one into either a chatbot dialog fragment or an alert dialog. The chatbot dialog's
 * data is saved as JSON in preferences before the dialog is shown and is removed only on
 * acceptance, so a recreated activity can show it again. The state subscription is held in a
 * CompositeDisposable that is disposed in onDestroy.
 */
package tv.zalbevik.hooked.core

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.net.MalformedURLException
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.addTo
import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.CHAT_PATH
import tv.zalbevik.hooked.features.chatbot.ChatbotActivity
import tv.zalbevik.hooked.features.chatbot.ChatbotDialog
import tv.zalbevik.hooked.features.notifications.NotificationType
import tv.zalbevik.hooked.features.story.StopNextUp
import tv.zalbevik.hooked.features.story.StoryActivity

/**
 * Preferences key for the JSON of the last chatbot dialog shown; showChatbotPushDialog writes it
 * and onAcceptChatbot removes it.
 */
const val CHATBOT_DIALOG_DATA = "chatbotDialogData"

/**
 * viewModel and preferences are read inside this class's onCreate, so subclasses must have both
 * available by the time super.onCreate runs.
 */
abstract class IView<I : Intent, S : State, VM : IModel<I, S>> : AppCompatActivity(), ChatbotDialogListener {
    /**
     * Holds the state subscription so onDestroy can end it.
     */
    private var disposables = CompositeDisposable()
    private val crashlytics = FirebaseCrashlytics.getInstance()

    abstract val viewModel: VM
    abstract val preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // observeOn moves delivery to the main thread so render can touch views. An error is
        // recorded to Crashlytics and logged, and it ends the RxJava subscription, so no later
        // states are rendered.
        viewModel.stateEmitter.observeOn(AndroidSchedulers.mainThread()).subscribe(
            { state: S ->
                Log.d("MVI", "State: $state")
                render(state)
            },
            { throwable: Throwable ->
                crashlytics.recordException(throwable)
                Log.e("MVI", "ERROR State: $throwable")
            }
        ).addTo(disposables)

        // Re-show a chatbot dialog that was pending when the activity was last shown
        preferences.getString(CHATBOT_DIALOG_DATA, null)
            ?.takeIf { supportFragmentManager.findFragmentByTag("dialogChatbot") == null }?.let {
            // The JSON comes from showChatbotPushDialog. The key is removed only in
            // onAcceptChatbot, so onCreate shows the dialog again until it is accepted, unless
            // the fragment manager has already restored it.
            val chatbotDialogData = Gson().fromJson(it, ChatbotDialogData::class.java)
            showChatbotPushDialog(
                chatbotDialogData.uid,
                chatbotDialogData.name,
                chatbotDialogData.message,
                chatbotDialogData.pictureUrl,
                chatbotDialogData.conversationId,
                chatbotDialogData.path,
                chatbotDialogData.type
            )
        }
    }


    override fun onResume() {
        super.onResume()
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // this activity is not in the foreground produce no dialog here.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("pushIntent"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops render from being called on a destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }

    @Throws(MalformedURLException::class)
    abstract fun render(state: S)

    /**
     * Results of an intent come back only through stateEmitter and render, never as a return
     * value.
     */
    fun emitIntent(intent: I) {
        viewModel.processIntent(intent)
    }

    // Shows either a chatbot dialog or a plain push dialog for in-app push broadcasts
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: android.content.Intent?) {
            Log.d("Receiver", "onReceive")
            // A "characterName" extra marks a chatbot push. Without it the "title" branch handles
            // a plain push, and with neither extra nothing is shown.
            intent?.getStringExtra("characterName")?.let { characterName ->
                val message = intent?.getStringExtra("message")
                val conversationId = intent?.getStringExtra("conversationId")
                val pictureUrl = intent?.getStringExtra("pictureURL")
                val notificationType =
                    intent?.getSerializableExtra(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.getType()) as CHATBOT_NOTIFICATION_TYPE?
                val uid = intent?.getStringExtra("identityUid")
                Log.d("Receiver", "onReceive : $characterName $message $pictureUrl $conversationId")
                // A chatbot broadcast missing any of these five extras is only logged, with no
                // dialog. The path is always IN_APP from this receiver.
                if (uid != null && message != null && pictureUrl != null && conversationId != null && notificationType != null) {
                    showChatbotPushDialog(
                        uid,
                        characterName,
                        message,
                        pictureUrl,
                        conversationId,
                        CHAT_PATH.IN_APP,
                        notificationType
                    )
                }
            } ?: run {
                intent?.getStringExtra("title")?.let {
                    val message = intent?.getStringExtra("message")
                    val actionName = intent?.getStringExtra("actionName")
                    val pushUid = intent?.getStringExtra("pushUID")
                    // Because intent is non-null inside this branch, these defaults make
                    // messageNumber 1 and time 0 when the extras are absent, never null.
                    val messageNumber = intent?.getIntExtra("messageNumber", 1)
                    val time = intent?.getIntExtra("time", 0)
                    intent?.getStringExtra("sequence_language")
                    intent?.getStringExtra("sequence_channel")
                    showPushDialog(
                        it,
                        message,
                        actionName,
                        pushUid,
                        messageNumber,
                        time,
                    )
                }
            }
        }
    }

    /**
     * Opens the chat, then clears the saved dialog data so onCreate stops re-showing it. commit
     * writes the change synchronously.
     */
    override fun onAcceptChatbot(
        uid: String,
        conversationId: String,
        path: CHAT_PATH,
        type: CHATBOT_NOTIFICATION_TYPE
    ) {
        startActivity(ChatbotActivity.getChatbotIntent(this, uid, conversationId, path, type))
        // Only StoryActivity receives StopNextUp; other subclasses just start the chat.
        if (this is StoryActivity) {
            this.emitIntent(StopNextUp)
        }
        preferences.edit().remove(CHATBOT_DIALOG_DATA).commit()
    }

    private fun showChatbotPushDialog(
        uid: String,
        name: String,
        message: String,
        pictureUrl: String,
        conversationId: String,
        path: CHAT_PATH,
        notificationType: CHATBOT_NOTIFICATION_TYPE,
    ) {
        Log.d("Chatbot", "dialog context is $this, what about app ${this.applicationContext}")

        val chatbotDialogData = ChatbotDialogData(
            uid,
            name,
            message,
            pictureUrl,
            conversationId,
            path,
            notificationType
        )
        val gson = Gson()
        val json = gson.toJson(chatbotDialogData)

        // The data is stored before the fragment is shown so it is available if the activity is
        // recreated. "dialogChatbot" is the same tag onCreate checks to avoid showing a second
        // copy.
        preferences.edit().putString(CHATBOT_DIALOG_DATA, json).commit()
        supportFragmentManager.beginTransaction().let {
            // DialogFragment.show(transaction, tag) adds the fragment and commits the transaction
            // itself.
            ChatbotDialog.createDialog(uid, name, message, pictureUrl, conversationId, path, notificationType)
                .show(it, "dialogChatbot")
        }
    }


    private fun showPushDialog(
        title: String,
        message: String?,
        action: String?,
        uid: String?,
        messageNumber: Int?,
        time: Int?
    ) {
        // The dialog cannot be dismissed by back or an outside tap. The positive button uses the
        // action name, or "Ok" when there is none, and a Cancel button appears only when an action
        // name is given.
        AlertDialog.Builder(this).apply {
            setTitle(title)
            message?.let {
                setMessage(it)
            }
            setIcon(R.drawable.btn_menu_owl)
            setCancelable(false)
            setPositiveButton(action ?: "Ok") { dialog, _ ->
                uid?.let {
                    // Example: uid "abc" with messageNumber 3 and time 0 starts StoryActivity with
                    // storyUID "abc", messageNumber 3, time 0, notification true, and PUSH as both
                    // the type and the source.
                    val startStoryIntent = android.content.Intent(this@IView, StoryActivity::class.java)
                    startStoryIntent.putExtra("storyUID", it)
                    messageNumber?.let { startStoryIntent.putExtra("messageNumber", messageNumber) }
                    time?.let { startStoryIntent.putExtra("time", time) }
                    startStoryIntent.putExtra("notification", true)
                    startStoryIntent.putExtra("notificationType", NotificationType.PUSH.propertyName)
                    startStoryIntent.putExtra("notificationSource", NotificationType.PUSH.propertyName)
                    startStoryIntent.putExtra("navigationContext", NavigationContext.OTHER)
                    startActivity(startStoryIntent)
                }
                dialog.cancel()
            }
            action?.let {
                setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            }
        }.create().show()

    }

}
