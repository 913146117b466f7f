/*
 * Exercises the chatbot features: a push on the home screen invites to a conversation,
 * ChatbotActivity runs a spoken conversation, a story's end offers a chatbot, and an unknown
 * conversation shows an error. chatbot reaches the backend's chatbot on the port of
 * BuildConfig.CHATBOT_URL and records what it heard. Before each test device() touches chatbot,
 * makes each played reply last 200 ms and grants the microphone permission. chat() builds
 * ChatbotActivity from getChatbotIntent for a conversation id.
 */
package tv.zalbevik.hooked.features.chatbot

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.features.story.reader.MVIReaderView
import java.net.URI

class ChatbotTest : StandInTest() {

    private val context get() = RuntimeEnvironment.getApplication()

    private val chatbot get() = backend.chatbot(URI(BuildConfig.CHATBOT_URL).port)

    @Before
    fun device() {
        // Reading the property calls backend.chatbot before any screen opens.
        chatbot
        // The device plays each reply in 200 ms and lets the app use its microphone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun chat(conversationId: String) = Robolectric.buildActivity(ChatbotActivity::class.java,
        ChatbotActivity.getChatbotIntent(context, "mia", conversationId, CHAT_PATH.IN_APP, CHATBOT_NOTIFICATION_TYPE.SCHEDULED_CONVERSATION)
    ).setup().get()

    @Test
    fun aChatbotPushOnHomeInvitesAndAcceptingOpensTheChat() {
        val home = home()
        // The push's data is a JSON string with type chatbot; its picture URL points at the
        // backend's media.
        push("data" to """{"conversationId":"mia-night-call","characterName":"Mia","characterPictureUrl":"${backend.url()}/media/cover.png",
            "message":"Are you still awake?","title":"Mia","type":"chatbot","isCallback":false,"characterIdentityUID":"mia"}""")
        await { home.supportFragmentManager.findFragmentByTag("dialogChatbot")?.view != null }
        // Tapping the invitation dialog starts ChatbotActivity carrying the conversation id from
        // the push.
        home.supportFragmentManager.findFragmentByTag("dialogChatbot")!!.requireView().findViewById<View>(R.id.dialogChatbot).performClick()
        val chat = shadowOf(home).nextStartedActivity
        assertEquals(ChatbotActivity::class.java.name, chat.component?.className)
        assertEquals("mia-night-call", chat.getStringExtra(CONVERSATION_ID))
    }

    @Test
    fun theCharacterSpeaksHearsTheUserAndClosesAfterTheLastReply() {
        start()
        val chat = chat("mia-night-call")
        val view = chat.findViewById<AudioChatView>(R.id.chatView)
        val status = view.findViewById<TextView>(R.id.statusTxt)
        // The character's name appears once the conversation has loaded.
        await { view.findViewById<TextView>(R.id.characterName).text == "Mia" }
        for (said in listOf("Yes", "Who is there")) {
            // Each round waits for the push-to-talk status, so no recording starts while a reply
            // is still playing.
            await { status.text == "Push to talk" }
            val record = view.findViewById<View>(R.id.record)
            val time = SystemClock.uptimeMillis()
            // A press released 50 ms later starts listening; triggerOnResults then gives the
            // latest SpeechRecognizer the phrase as its recognition result.
            record.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            record.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(said))
            })
            // The responding status shows the phrase was sent.
            await { status.text == "Mia is responding..." }
        }
        await { chat.isFinishing }
        // After the last reply the chat finishes, and the chatbot heard both phrases in the order
        // spoken.
        assertEquals(listOf("Yes", "Who is there"), chatbot.heard)
        // The profile lists the conversation.
        val home = home()
        home.findViewById<BottomNavigationView>(R.id.homeNavigation).selectedItemId = R.id.account
        // A new home screen's account tab must list exactly one conversation, named after the
        // character.
        await { home.findViewById<RecyclerView>(R.id.conversationsList)?.let { it.isShown && it.childCount == 1 } == true }
        assertEquals("Mia", home.findViewById<RecyclerView>(R.id.conversationsList).getChildAt(0).findViewById<TextView>(R.id.name).text)
    }

    @Test
    fun aStoryWhoseEndHasAChatbotInvitesToIt() {
        start()
        val reading = Robolectric.buildActivity(StoryActivity::class.java,
            Intent(context, StoryActivity::class.java).putExtra(STORY_UID_EXTRA, "last-train")).setup()
        val story = reading.get()
        await { story.findViewById<RecyclerView>(R.id.listMessages).adapter != null }
        // Each poll taps next once, so the story advances until the invitation dialog appears,
        // however many messages that takes.
        await {
            story.findViewById<MVIReaderView>(R.id.readerView).tapNext()
            story.supportFragmentManager.findFragmentByTag("dialogChatbot")?.view != null
        }
        assertEquals("Are you still awake?",
            story.supportFragmentManager.findFragmentByTag("dialogChatbot")!!.requireView().findViewById<TextView>(R.id.messageTxt).text)
        // Left, so it hears no pushes of the tests after this one.
        reading.pause().stop().destroy()
    }

    @Test
    fun anUnknownConversationShowsTheError() {
        start()
        val chat = chat("no-such-conversation")
        // The error arrives as a DialogFragment tagged "dialog" whose message argument holds the
        // text.
        await { chat.supportFragmentManager.findFragmentByTag("dialog") != null }
        assertEquals("This conversation is not available",
            (chat.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireArguments().getString("message"))
    }
}
