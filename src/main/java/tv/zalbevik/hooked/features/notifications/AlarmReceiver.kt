/*
 * Turns scheduled alarm broadcasts into local notifications that reopen StoryActivity, but only
 * while the app's process is not in the foreground. onReceive checks the process importance and
 * then branches on the intent action. A next-week alarm, or a next-day alarm without a story
 * title, asks StoryRepository for the next unread story and names its series. A next-day alarm
 * that carries a title instead invites the user to continue that story, and a timer alarm sends a
 * fixed text. Every branch ends in sendLocalNotification, which builds the back stack, posts on
 * the given channel and reports the send to Analytics.
 */
package tv.zalbevik.hooked.features.notifications

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.DEFAULT_SOUND
import androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.features.story.StoryRepository

class AlarmReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Both dependencies come from Koin through lazy delegates, so they are resolved on first use
     * inside onReceive, not when the system creates the receiver.
     */
    private val repository: StoryRepository by inject()
    private val analytics: Analytics by inject()

    override fun onReceive(context: Context, intent: Intent) {

        // When the process is in the foreground no branch runs: the alarm is consumed without a
        // notification or an analytics event.
        val inBackground = isAppInBackground();
        Log.d("Notification", "app is in background = $inBackground")

        if (inBackground) {
            // An action other than the three listed matches no branch and is ignored.
            when (intent.action) {
                NEXT_WEEK_ACTION -> {
                    Log.d("Notification", "next week received")
                    val storyUID = intent.getStringExtra("storyUID")
                    // The notification is posted from the repository's result callback, so it
                    // appears only after that lookup emits; an error is just logged and nothing is
                    // shown.
                    repository.getNextUnreadStories(storyUID.toString()).subscribe(
                            { story ->
                                Log.d("Notification", "next week notification of next story : ${story.seriesTitle}")
                                val notificationText =
                                        context.getString(R.string.notification_next_week_recommendation, story.seriesTitle)
                                sendLocalNotification(context, NotificationType.NEXT_WEEK, notificationText, RE_ENGAGE_CHANNEL, story.uid)
                            },
                            { error -> Log.d("Notification error", error.message.toString()) })
                }
                NEXT_DAY_ACTION -> {
                    Log.d("Notification", "next day received")
                    val storyTitle = intent.getStringExtra(STORY_TITLE_EXTRA)
                    // A missing title selects the recommendation text built from the next unread
                    // story; a present title selects the continue text, e.g. StoryTitle "Lost
                    // Keys" gives notification_next_day_continue formatted with "Lost Keys".
                    if (storyTitle == null) {
                        Log.d("Notification", "next day received current story was completed")
                        val storyUID = intent.getStringExtra("storyUID")
                        repository.getNextUnreadStories(storyUID.toString()).subscribe(
                                { story ->
                                    Log.d("Notification", "next day send notification of next story : ${story.seriesTitle}")
                                    val notificationText = context.getString(R.string.notification_next_day_recommendation, story.seriesTitle)
                                    sendLocalNotification(context, NotificationType.NEXT_DAY, notificationText, RE_ENGAGE_CHANNEL, story.uid)
                                }, { error -> Log.d("Notification error", error.message.toString()) })

                    } else {
                        val notificationText = context.getString(R.string.notification_next_day_continue, storyTitle)
                        // No uid is passed here, so the opened StoryActivity receives no storyUID
                        // extra.
                        sendLocalNotification(context, NotificationType.NEXT_DAY, notificationText, RE_ENGAGE_CHANNEL)
                    }
                }
                TIMER_ACTION -> {
                    Log.d("Notification", "time left finished, send notification")
                    val notificationText = context.getString(R.string.notification_times_up)
                    // Timer notifications go to their own channel and carry no story uid.
                    sendLocalNotification(context, NotificationType.TIMER, notificationText, TIMER_CHANNEL)
                }
            }
        }
    }

    /**
     * uid defaults to null; when given it becomes the storyUID extra that identifies the story for
     * StoryActivity. The other extras mark the launch as a local notification of the given type.
     */
    private fun sendLocalNotification(context: Context, type: NotificationType, notificationText: String, channel: String, uid: String? = null) {

        val notificationIntent = Intent(context, StoryActivity::class.java)
        if (uid != null) {
            notificationIntent.putExtra("storyUID", uid)
        }
        notificationIntent.putExtra("notification", true)
        notificationIntent.putExtra("notificationType", type.propertyName)
        notificationIntent.putExtra("notificationSource", "local")
        notificationIntent.putExtra("navigationContext", NavigationContext.OTHER)

        // addParentStack adds the parent activities declared for StoryActivity in the manifest, so
        // Back from the opened story leads to them instead of leaving the app.
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(StoryActivity::class.java)
        stackBuilder.addNextIntent(notificationIntent)
        // One request code and notification id per type: a newer notification of the same type
        // replaces the earlier one and its extras, the chatbot's and other types' stay.
        val pendingIntent = stackBuilder.getPendingIntent(type.ordinal, PendingIntent.FLAG_UPDATE_CURRENT)

        val resources = context.resources
        // The launcher icon is decoded into a bitmap on every call to serve as the large icon.
        val icon = BitmapFactory.decodeResource(resources,
                R.mipmap.ic_launcher)

        val notificationBuilder =
                NotificationCompat.Builder(context, channel)
                        .setContentTitle("Hooked")
                        .setContentText(notificationText)
                        .setTicker(context.getString(R.string.new_message))
                        .setSmallIcon(R.mipmap.ic_notify_icon)
                        .setLargeIcon(icon)
                        .setDefaults(DEFAULT_SOUND)
                        .setVisibility(VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)

        val notificationManager =
                NotificationManagerCompat.from(context)

        Log.d("Notification", "notify")
        // Channels exist only from Android O on; creating one whose id already exists keeps the
        // user's importance settings, and creating it before every notify ensures it exists for
        // the first post. The channel id doubles as its visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name: CharSequence = channel
            val mChannel = NotificationChannel(channel, name, NotificationManager.IMPORTANCE_DEFAULT)

            // Create the channel with the manager
            notificationManager.createNotificationChannel(mChannel)
        }
        // Because the id is the type's ordinal, NEXT_WEEK and NEXT_DAY notifications get different
        // ids and can be shown side by side, though both use RE_ENGAGE_CHANNEL.
        notificationManager.notify(type.ordinal, notificationBuilder.build())

        // Tracked after notify returns, with source "local" to match the notificationSource extra.
        analytics.trackNotificationSent(type.propertyName, "local")
    }

    private fun isAppInBackground(): Boolean {
        // getMyMemoryState fills the passed object with this process's state; any importance other
        // than IMPORTANCE_FOREGROUND, including IMPORTANCE_VISIBLE, counts as background.
        val runningAppProcInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(runningAppProcInfo)
        return runningAppProcInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
