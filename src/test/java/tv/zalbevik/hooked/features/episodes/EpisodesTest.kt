package tv.zalbevik.hooked.features.episodes

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.features.story.STORY_OBJECT_ID_EXTRA
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EpisodesTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = Backend.start(URI(BuildConfig.BACKEND_URL).port)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }

    @After
    fun stopApplication() = stopKoin()

    /** Runs the main looper until [done] holds; fails after 20 s. */
    private fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun open(uid: String) = Robolectric.buildActivity(
        StoryActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), StoryActivity::class.java).putExtra(STORY_UID_EXTRA, uid)
    ).setup().get()

    private fun StoryActivity.sheet() = supportFragmentManager.findFragmentByTag("episodes")?.view

    /** Waits for the sheet's list and gives the titles of its episodes, the current one marked with a star. */
    private fun StoryActivity.episodes(): List<String> {
        await { sheet()?.findViewById<RecyclerView>(R.id.listStories)?.let { it.adapter != null && it.childCount > 0 } == true }
        val list = sheet()!!.findViewById<RecyclerView>(R.id.listStories)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.storyTitle).text.toString() + if (it.findViewById<View>(R.id.checkMark).isShown) "*" else ""
        }
    }

    @Test
    fun theSheetListsTheSeasonsEpisodesAndOpensTheChosenOne() {
        val activity = open("night-shift")
        await { activity.findViewById<RecyclerView>(R.id.listMessages).adapter != null }
        activity.findViewById<View>(R.id.episodeTxt).performClick()
        assertEquals(1, activity.episodes().size)
        assertTrue(activity.episodes().single().endsWith("*"))

        activity.sheet()!!.findViewById<View>(R.id.seasonBtn).performClick()
        lateinit var season2: View
        await {
            val seasons = activity.findViewById<RecyclerView>(R.id.seasonsList)
            (0 until (seasons?.childCount ?: 0)).map { seasons.getChildAt(it).findViewById<TextView>(R.id.genreTxt) }
                .firstOrNull { it.text == "Season 2" }?.also { season2 = it } != null
        }
        season2.performClick()
        await { activity.episodes().singleOrNull()?.endsWith("*") == false }
        activity.sheet()!!.findViewById<RecyclerView>(R.id.listStories).getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("s2", next.getStringExtra(STORY_OBJECT_ID_EXTRA))
    }
}
