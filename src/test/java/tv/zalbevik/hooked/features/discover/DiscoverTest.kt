package tv.zalbevik.hooked.features.discover

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.initialization.SplashActivity
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {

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

    /** Home as the launcher opens it, with a user of the stand-in. */
    private fun home(): HomeActivity {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var home: Intent? = null
        await { application.nextStartedActivity?.also { home = it } != null }
        return Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
    }

    private fun discover(): HomeActivity = home().also {
        it.findViewById<BottomNavigationView>(R.id.homeNavigation).selectedItemId = R.id.search
        await { it.findViewById<RecyclerView>(R.id.discoverLayout)?.adapter != null }
    }

    /** The first item, scrolled to, whose text view [id] reads [text]. */
    private fun RecyclerView.item(id: Int, text: String): View {
        var position = 0
        lateinit var item: View
        await {
            scrollToPosition(position++ % (adapter?.itemCount ?: 1))
            (0 until childCount).map { getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(id)?.text == text }?.also { item = it } != null
        }
        return item
    }

    @Test
    fun theTabShowsTheSectionsAndSeeAllListsASectionsStories() {
        val activity = discover()
        activity.findViewById<RecyclerView>(R.id.discoverLayout).item(R.id.titleTxt, "Mysteries").findViewById<View>(R.id.seeAll).performClick()
        await { activity.findViewById<RecyclerView>(R.id.listStories)?.adapter?.itemCount == 3 }
        assertEquals("Mysteries", activity.findViewById<TextView>(R.id.title).text)
    }

    @Test
    fun aKeywordFindsTheMatchingStoriesAndOpensOne() {
        val activity = discover()
        val input = activity.findViewById<EditText>(R.id.searchInput)
        val results = activity.findViewById<RecyclerView>(R.id.searchResultLayout)
        input.setText("no such words")
        await { results.isShown && results.adapter?.itemCount == 0 }
        input.setText("train")
        await { results.adapter?.itemCount == 1 }
        results.item(R.id.storyTitle, "Last Train").performClick()
        var started: Intent? = null
        await { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(StoryActivity::class.java.name, started!!.component!!.className)
        assertEquals("last-train", started!!.getStringExtra(STORY_UID_EXTRA))
    }

    @Test
    fun aGenreSuggestionShowsThatGenresStories() {
        val activity = discover()
        activity.findViewById<EditText>(R.id.searchInput).requestFocus()
        val suggestions = activity.findViewById<RecyclerView>(R.id.suggestionsList)
        await { suggestions.isShown && suggestions.adapter != null }
        suggestions.item(R.id.name, "Horror").performClick()
        await { activity.findViewById<RecyclerView>(R.id.listStories)?.adapter?.itemCount == 1 }
    }
}
