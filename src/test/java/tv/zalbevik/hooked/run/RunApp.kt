/*
 * A single JUnit test that walks the app screen by screen. Each screen's intent is turned back
 * into an activity class and built with Robolectric, the main looper is advanced until that screen
 * starts another, and the drawn window is saved under its order and class name. The walk stops at
 * the fifth screen or when a screen starts nothing in time, and the server is stopped even when a
 * step throws.
 */
package tv.zalbevik.hooked.run

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.features.initialization.SplashActivity
import java.io.File
import java.net.URI
import java.time.Duration

/**
 * The run command (README): starts the stand-in backend, runs the app from its launcher and
 * follows the screens it opens, saving a picture of each under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    @Test
    fun run() {
        val backend = Backend.start(URI(BuildConfig.BACKEND_URL).port)
        try {
            var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            var screens = 0
            while (intent != null && screens < 5) {
                @Suppress("UNCHECKED_CAST")
                val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
                intent = waitForNextScreen(activity)
                // Saved after waiting, so the picture shows what the screen drew once its looper
                // had run; ++screens numbers the files from 1.
                save(activity.window.decorView, "${++screens}-${activityClass.simpleName}")
            }
        } finally {
            backend.stop()
        }
    }

    /** Runs the main looper until the screen starts another one, or for 20 s. */
    private fun waitForNextScreen(activity: Activity): Intent? {
        repeat(400) {
            // Moves the main looper's clock on by 50 ms and runs what is due. The real sleep below
            // gives the server's threads time to answer, and 400 rounds of it come to about 20 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    private fun save(view: View, name: String) {
        // createBitmap throws on a zero width or height, which a view that was never laid out has;
        // raising both to 1 lets the save go ahead.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }
}
