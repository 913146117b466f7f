/*
 * Checks how pushes become in-app dialogs or posted notifications, and how a story left for the
 * background schedules its notifications. notified reads the text of every notification the shadow
 * NotificationManager holds. inBackground makes the ActivityManager report the process as cached.
 * started resets the app's count of started screens, then pauses and stops the first screen
 * start() gives.
 */
package tv.zalbevik.hooked.features.notifications

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.zalbevik.hooked.Application
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity

class NotificationsTest : StandInTest() {

    /**
     * A getter, so each use reads the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** The texts of the posted notifications. */
    private fun notified() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() }

    /** The device sees the app's process as in the background. */
    private fun inBackground() = shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo(context.packageName, Process.myPid(), null).apply {
            // IMPORTANCE_CACHED ranks below foreground, so the app counts as hidden.
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
    ))

    /** The app started for a user of the stand-in, its splash then left. */
    private fun started() {
        // Screens of earlier tests were never stopped; the count of started screens outlives them.
        Application::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }.setInt(null, 0)
        // The splash is paused and stopped, leaving no started screen of the app.
        start().first.pause().stop()
    }

    @Test
    fun aPushWhileHomeIsVisibleShowsItsDialogWhoseActionOpensTheStory() {
        val home = home()
        // An actionableURL push carries the URL to open and the label of the dialog's action.
        push("title" to "New tonight", "message" to "A new story", "type" to "actionableURL",
            "actionURL" to "https://stories.example/story/night-shift", "actionName" to "Read")
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var story: Intent? = null
        await { shadowOf(home).nextStartedActivity?.also { story = it } != null }
        assertEquals(StoryActivity::class.java.name, story!!.component?.className)
        assertEquals("night-shift", story!!.getStringExtra(STORY_UID_EXTRA))
    }

    @Test
    fun aChatbotPushWhileTheAppIsHiddenPostsANotification() {
        started()
        push("data" to """{"conversationId":"c1","characterName":"Mia","characterPictureUrl":"https://stories.example/mia.png",
            "message":"Are you still awake?","title":"Mia","type":"chatbot","isCallback":false,"characterIdentityUID":"mia"}""")
        // Exactly one notification, whose text is the chatbot's message.
        assertEquals(listOf("Are you still awake?"), notified())
    }

    @Test
    fun aStoryLeftForTheBackgroundGetsItsNextWeekAndTimerNotifications() {
        started()
        val story = Robolectric.buildActivity(StoryActivity::class.java,
            Intent(context, StoryActivity::class.java).putExtra(STORY_UID_EXTRA, "night-shift")).setup()
        val list = story.get().findViewById<RecyclerView>(R.id.listMessages)
        // More than one item means the story has started showing messages before it is left.
        await { (list.adapter?.itemCount ?: 0) > 1 }
        story.pause().stop()
        inBackground()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        var nextWeek: Intent? = null
        // Finds the scheduled alarm whose PendingIntent holds NEXT_WEEK_ACTION. Its saved intent
        // is then broadcast directly instead of waiting for the alarm.
        await { alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }.find { it.action == NEXT_WEEK_ACTION }?.also { nextWeek = it } != null }
        context.sendBroadcast(nextWeek)
        // The timer broadcast is limited to this package.
        context.sendBroadcast(Intent(TIMER_ACTION).setPackage(context.packageName))
        await { notified().size == 2 }
        // One notification recommends the story by its title, Night Shift; the other says the time
        // is up.
        assertEquals(setOf(context.getString(R.string.notification_next_week_recommendation, "Night Shift"),
            context.getString(R.string.notification_times_up)), notified().toSet())
    }
}
