/*
 * Receives Firebase Cloud Messaging messages and routes those with a data payload down one of two
 * paths. When the payload holds a "data" entry, it is read as ChatbotNotification JSON. For users
 * in the chatbot_hfa test scenario that entry is then broadcast inside the app while the app is
 * visible, or otherwise shown as a system notification followed by a background user refresh. Any
 * other data payload is reduced to a title, message, action name and optional deep link, whose
 * parts are broadcast in-process under the same pushIntent action. Messages with only a
 * notification part are just logged.
 */
package tv.zalbevik.hooked.features.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.DEFAULT_SOUND
import androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import tv.zalbevik.hooked.Application
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository
import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.ChatbotNotification
import tv.zalbevik.hooked.features.story.StoryActivity

/**
 * Key names for payload fields and broadcast extras; the methods below write these same strings as
 * literals, so editing a constant here does not change what they read or send.
 */
internal const val TITLE_KEY = "title"
internal const val MESSAGE_KEY = "message"
internal const val PUSH_ID = "push_id"
internal const val DATA = "data"
internal const val PUSH_INTENT = "pushIntent"
internal const val PUSH_UID = "pushUID"
internal const val CONVERSATION_ID = "conversationId"
internal const val ACTION_NAME_KEY = "actionName"
internal const val ACTION_URL_KEY = "actionURL"
internal const val MESSAGE_NUMBER = "message_number"
internal const val REFRESH_INTENT = "refreshIntent"
internal const val PICTURE_URL = "pictureURL"
internal const val TYPE_KEY = "type"
internal const val TIME = "time"
internal const val ACTIONNABLE_TYPE = "actionableURL"
internal const val CHARACTER_NAME = "characterName"

class HookedFirebaseMessagingService : FirebaseMessagingService() {

    private val authenticationRepository: AuthenticationRepository by inject()

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        Log.d("Messaging", "onNewToken: $newToken ")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("Messaging", "onMessageReceived ${remoteMessage.notification} " +
                " raw: ${remoteMessage.rawData}")

        // An empty data map skips both paths and leads straight to the notification log below.
        if (remoteMessage.data.isNotEmpty()) {

            Log.d("Messaging", "full notification payload ${remoteMessage.data}")
            val pushId = remoteMessage.data.get(key = "push_id")

            val chatbotData = remoteMessage.data["data"]

            // The presence of the "data" key alone selects the chatbot path; title, message and
            // type are then not read.
            if (chatbotData != null) {
                Log.d("Messaging","chatdata " + chatbotData)

                // Gson fills a ChatbotNotification from the JSON string, matching JSON field names
                // to its property names.
                val chatbotNotification = Gson().fromJson(chatbotData, ChatbotNotification::class.java)
                Log.d("Messaging","notif object =  " + chatbotNotification)
                // Users outside the scenario get nothing: no broadcast, no notification and no
                // refresh.
                if (!ABTest.isThisTestScenario("chatbot_hfa", applicationContext)) { // check if user is part of test control or test variation
                    return
                }

                // A visible app shows the message itself through the local broadcast; otherwise
                // the system notification is posted and the user is refreshed on the io scheduler,
                // with either outcome only logged.
                if (Application.isAppVisible()) {
                    broadcastChatbotIntent(chatbotNotification)
                } else {
                    sendLocalNotification(this, chatbotNotification)
                    authenticationRepository.refreshUser().subscribeOn(Schedulers.io()).subscribe(
                        { Log.d("Chatbot", "Background Refresh user from service") },
                        { e -> Log.d("Chatbot", "Background Refresh user error") }
                    )

                }
                // Returning here keeps chatbot messages away from the notification log at the end
                // of the method.
                return
            } else {
                val title = remoteMessage.data["title"]
                val message = remoteMessage.data["message"]
                val type = remoteMessage.data["type"]

                // The deep link is kept only for the actionableURL type; for any other type it is
                // null, so handleNotification derives no uid or sequence values, while actionName
                // is still passed on.
                val actionURL = if (type == "actionableURL") remoteMessage.data["actionURL"] else null
                val actionName = remoteMessage.data["actionName"]

                Log.d("Messaging", "onMessageReceived data:" + remoteMessage.data)
                // This path never posts a system notification; it only broadcasts, whether or not
                // the app is visible.
                handleNotification(title, message, actionURL, actionName)
            }
        }

        if (remoteMessage.notification != null) {
            Log.d("Messaging", "Message Notification Body: " + remoteMessage.notification!!.body)
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    private fun handleNotification(title: String?, message: String?, deeplink: String?, actionName: String?) {

        // Example: a link whose last path segment is abc123 and whose query holds message_number=4
        // and time=soon yields pushUID abc123, messageNumber 4 and sequenceTime null, since
        // toIntOrNull turns unparsable numbers into null; absent parameters are null too.
        val parsedDeeplink = deeplink?.let { Uri.parse(it) }
        val pushUID = parsedDeeplink?.lastPathSegment
        val messageNumber = parsedDeeplink?.getQueryParameter("message_number")?.toIntOrNull()
        val sequenceTime = parsedDeeplink?.getQueryParameter("time")?.toIntOrNull()
        val sequenceLanguage = parsedDeeplink?.getQueryParameter("sequence_language")
        val sequenceChannel = parsedDeeplink?.getQueryParameter("sequence_channel")

        Log.d("Messaging", "title:$title message:$message action:$actionName deeplink uid:$pushUID mess:$messageNumber lang:$sequenceLanguage")

        // Without a title the message is dropped; a null message alone still broadcasts.
        title?.let {
            broadcastIntent(it, message, actionName, pushUID, messageNumber, sequenceTime, sequenceLanguage, sequenceChannel)
        }
    }

    private fun broadcastChatbotIntent(chatbotNotification: ChatbotNotification) { // used when App open to show Message popup view
        Log.d("Messaging", "broadcastChatbotIntent")
        // Both broadcast methods use the pushIntent action, so receivers tell them apart by
        // extras: this one carries characterName, the chatbot type and identityUid, the other
        // carries title and the sequence fields. LocalBroadcastManager delivers only to receivers
        // registered in this process.
        val intent = Intent("pushIntent")
        intent.putExtra("characterName", chatbotNotification.title)
        intent.putExtra("message", chatbotNotification.message)
        intent.putExtra("conversationId", chatbotNotification.conversationId)
        intent.putExtra("pictureURL", chatbotNotification.characterPictureUrl)
        // isCallback picks CALLBACK, otherwise SCHEDULED_CONVERSATION, stored under the key held
        // by CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.
        intent.putExtra(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type, if (chatbotNotification.isCallback) CHATBOT_NOTIFICATION_TYPE.CALLBACK else CHATBOT_NOTIFICATION_TYPE.SCHEDULED_CONVERSATION)
        intent.putExtra("identityUid", chatbotNotification.characterIdentityUID)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun broadcastIntent(title: String, message: String?, actionName: String?, pushUID: String?, messageNumber: Int?, time: Int?, sequenceLanguage: String?, sequenceChannel: String?) { // used when App open to show Message popup view
        val intent = Intent("pushIntent")
        intent.putExtra("title", title)
        intent.putExtra("message", message)
        intent.putExtra("actionName", actionName)
        intent.putExtra("pushUID", pushUID)
        // messageNumber and time are nullable, so they go in as boxed values and a missing number
        // is stored as a null extra.
        intent.putExtra("messageNumber", messageNumber)
        intent.putExtra("time", time)
        intent.putExtra("sequence_language", sequenceLanguage)
        intent.putExtra("sequence_channel", sequenceChannel)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun sendLocalNotification(context: Context, chatbotNotification: ChatbotNotification) {
         //used to display notification when App isn't open but was running in background
        // if app is running, mobile app sends the message but view appears as popup from the App (see broadcastChatbotIntent)
        Log.d("Messaging", "sendLocalNotification")
        // The extras mirror broadcastChatbotIntent's type, identityUid and conversationId, but add
        // source "push" and carry no storyUID, message text or picture URL.
        val notificationIntent = Intent(context, StoryActivity::class.java)

        notificationIntent.putExtra("notification", true)
        notificationIntent.putExtra("notificationType", NotificationType.CHATBOT.propertyName)
        notificationIntent.putExtra(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type,if( chatbotNotification.isCallback)CHATBOT_NOTIFICATION_TYPE.CALLBACK else CHATBOT_NOTIFICATION_TYPE.SCHEDULED_CONVERSATION)
        notificationIntent.putExtra("identityUid",chatbotNotification.characterIdentityUID)
        notificationIntent.putExtra("notificationSource", "push")
        notificationIntent.putExtra("navigationContext", NavigationContext.OTHER)
        notificationIntent.putExtra("conversationId",chatbotNotification.conversationId)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(StoryActivity::class.java)
        stackBuilder.addNextIntent(notificationIntent)
        // Request code and notification id are the type's own, apart from AlarmReceiver's.
        val pendingIntent = stackBuilder.getPendingIntent(NotificationType.CHATBOT.ordinal, PendingIntent.FLAG_UPDATE_CURRENT)

        val resources = context.resources
        val icon = BitmapFactory.decodeResource(resources,
                R.mipmap.ic_launcher)

        // Uses a literal Chatbot channel id rather than the shared channel constants; the title
        // shown is the chatbot title and the small icon is the launcher icon.
        val notificationBuilder =
                NotificationCompat.Builder(context, "Chatbot")
                        .setContentTitle(chatbotNotification.title)
                        .setContentText(chatbotNotification.message)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(icon)
                        .setDefaults(DEFAULT_SOUND)
                        .setVisibility(VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)


        val notificationManager =
                NotificationManagerCompat.from(context)

        Log.d("Notification", "notify")
        // The Chatbot channel is created on Android O and later before each post, as in
        // AlarmReceiver; an existing channel keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name: CharSequence = "Chatbot"
            val mChannel = NotificationChannel("Chatbot", name, NotificationManager.IMPORTANCE_DEFAULT)
            // Create the channel with the manager
            notificationManager.createNotificationChannel(mChannel)
        }
        // Every chatbot notification shares one id, so a newer message replaces a shown one, and
        // FLAG_UPDATE_CURRENT gives the earlier pending intent the new conversationId. No
        // analytics event is recorded here, unlike AlarmReceiver.
        notificationManager.notify(NotificationType.CHATBOT.ordinal, notificationBuilder.build())

    }

}
