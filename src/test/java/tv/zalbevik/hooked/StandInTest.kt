package tv.zalbevik.hooked

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.initialization.SplashActivity
import tv.zalbevik.hooked.features.notifications.HookedFirebaseMessagingService
import tv.zalbevik.hooked.helpers.ConfigHelper
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration

/** The app against the stand-in backend: one server for each test class, the app stopped after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {

    companion object {
        lateinit var backend: Backend

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = Backend.start(URI(BuildConfig.BACKEND_URL).port)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }

    /** The app stopped, and what ConfigHelper keeps for the whole process, which the next start would not reset, back as new. */
    @After
    fun stopApplication() {
        stopKoin()
        ConfigHelper.countReadStory = 0
        ConfigHelper.isLaunchPaywallShowed = false
    }

    /** Runs the main looper until [done] holds; fails after 20 s. */
    fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** Scrolls [view] onto the screen and taps its middle as a finger does: through its window, where whatever is drawn on top there takes the touch. */
    fun tap(view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        // Past the pressed state's short delay, after which a list takes the tap as a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** The launcher's splash, run until it opens the next screen; gives the splash and that screen's intent. */
    fun start(): Pair<ActivityController<SplashActivity>, Intent> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        await { application.nextStartedActivity?.also { next = it } != null }
        return splash to next!!
    }

    /** Home as the launcher opens it, with a user of the stand-in. */
    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java, start().second).setup().get()

    /** A data message as FCM hands it to the app. */
    fun push(vararg data: Pair<String, String>) = Robolectric.buildService(
        HookedFirebaseMessagingService::class.java,
        Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { putExtra(it.first, it.second) } }
    ).create().startCommand(0, 1)

    /** The message of the dialog on screen, if one is showing. */
    fun shownMessage() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

    /** Calls the stand-in as another device would; gives the JSON reply. */
    fun call(path: String, body: String, sessionToken: String? = null): JsonObject {
        val connection = URL(BuildConfig.BACKEND_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        sessionToken?.let { connection.setRequestProperty("X-Parse-Session-Token", it) }
        connection.outputStream.use { it.write(body.toByteArray()) }
        return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
    }

    /** The stand-in's user of the app's session. */
    fun user() = backend.users[backend.sessions[get(SharedPreferences::class.java).getString("sessionToken", null)]]!!
}
