/*
 * Runs the old search, episodes, genre, dashboard, discover and mature screens against the backend
 * that StandInTest starts. Lists fill from network replies, so each check first uses await to poll
 * until the adapter or the views are ready. The tests then compare the titles listed and the
 * extras of the activity each click starts. The expected titles, ids and counts are the backend's
 * data.
 */
package tv.zalbevik.hooked.activities

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.discover.DiscoverActivity
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.models.Genre
import tv.zalbevik.hooked.models.Story

/** The old version's screens, started by the host. */
class OldBrowsingTest : StandInTest() {

    /**
     * Every adapter item is taken to be a Story.
     */
    private fun ListView.titles() = (0 until adapter.count).map { (adapter.getItem(it) as Story).title }

    @Test
    fun aSearchFindsMatchingStoriesAndOpensOneWhoseEpisodesAreListed() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // Sending IME_ACTION_DONE to the field starts the search the way the keyboard's Done key
        // does.
        search.findViewById<EditText>(R.id.searchInput).apply { setText("call") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val results = search.findViewById<ListView>(R.id.listStories)
        // Results come back asynchronously, so the adapter is empty until the reply arrives.
        await { results.adapter.count > 0 }
        assertEquals(listOf("The First Call", "The Second Call"), results.titles())
        // Position 0 is "The First Call", whose uid is "night-shift".
        results.performItemClick(null, 0, 0)
        assertEquals("night-shift", shadowOf(search).nextStartedActivity.getStringExtra(STORY_UID_EXTRA))

        // The chosen story is the current one, whose series the episodes screen lists.
        val episodes = Robolectric.buildActivity(EpisodesActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), EpisodesActivity::class.java).putExtra("storyId", Story.getCurrentStory().objectId)
        ).setup().get()
        val list = episodes.findViewById<ListView>(R.id.listStories)
        await { list.adapter.count > 0 }
        assertEquals(listOf("The First Call", "The Second Call"), list.titles())
        // Position 1 is the second episode, so the started intent carries "night-shift-2".
        list.performItemClick(null, 1, 1)
        assertEquals("night-shift-2", shadowOf(episodes).nextStartedActivity.getStringExtra(STORY_UID_EXTRA))
    }

    @Test
    fun theDashboardShowsTheStoriesOfTheChosenGenreAndOpensOneInTheOldReader() {
        // This static is set before the dashboard is built, so its first load uses it;
        // StandInTest's stopApplication does not reset it.
        ConfigHelper.genreId = "Popular"
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val dashboard = controller.get()
        dashboard.findViewById<View>(R.id.showGenresButton).performClick()
        // The genre screen is built from the intent the dashboard started, so it receives the same
        // extras.
        val genres = Robolectric.buildActivity(GenreActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        val list = genres.findViewById<ListView>(R.id.listGenres)
        // The adapter is null until the genres load, so a null adapter counts as 0.
        await { list.adapter?.count ?: 0 > 0 }
        // Rows that are not genres, such as "btn_search", "Privacy" and "Help", are listed too.
        assertEquals(listOf("Popular", "Romance", "Horror", "Mystery", "Comedy", "Sci-Fi", "btn_search", "Privacy", "Help"),
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as Genre).name })
        // Position 3 is "Mystery".
        list.performItemClick(null, 3, 3)

        // The pause and resume let the dashboard take up the genre chosen on the genre screen.
        controller.pause().resume()
        val grid = dashboard.findViewById<RecyclerView>(R.id.discoverGrid)
        // The first item must also be laid out, because findViewByPosition gives null before
        // layout and the click needs a view.
        await { grid.adapter!!.itemCount == 3 && grid.layoutManager!!.findViewByPosition(0) != null }
        assertEquals("Mystery", dashboard.findViewById<TextView>(R.id.genreName).text.toString())
        grid.layoutManager!!.findViewByPosition(0)!!.performClick()
        val reader = shadowOf(dashboard).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reader.component!!.className)
        // The Mystery grid's first story opens the old reader with storyId "s1".
        assertEquals("s1", reader.getStringExtra("storyId"))
    }

    @Test
    fun theOldDiscoverScreenShowsItsGridAndItsChannelListWhoseChannelsReloadIt() {
        val discover = Robolectric.buildActivity(DiscoverActivity::class.java).setup().get()
        val grid = discover.findViewById<RecyclerView>(R.id.discoverGrid)
        await { grid.adapter!!.itemCount == 5 }
        discover.findViewById<View>(R.id.showGenresButton).performClick()
        lateinit var channels: RecyclerView
        // The channel list exists only after the button is clicked, and position 4 must be bound
        // before it can be clicked.
        await { discover.findViewById<RecyclerView>(R.id.listGenres)?.also { channels = it }?.findViewHolderForAdapterPosition(4) != null }
        assertEquals(10, channels.adapter!!.itemCount)
        // The fifth channel reloads the grid to 3 stories and closes the list.
        channels.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        await { grid.adapter!!.itemCount == 3 && discover.findViewById<View>(R.id.listGenres) == null }
        assertEquals("Mystery", discover.findViewById<TextView>(R.id.genreName).text.toString())
    }

    @Test
    fun theMatureGateAcceptsWith921OrCloses() {
        val accepted = Robolectric.buildActivity(MatureActivity::class.java).setup().get()
        accepted.findViewById<View>(R.id.matureAccept).performClick()
        // Accepting sets result code 921.
        assertEquals(921, shadowOf(accepted).resultCode)
        val closed = Robolectric.buildActivity(MatureActivity::class.java).setup().get()
        closed.findViewById<View>(R.id.matureClose).performClick()
        // Closing only finishes the screen, and no result code is checked.
        assertEquals(true, closed.isFinishing)
    }
}
