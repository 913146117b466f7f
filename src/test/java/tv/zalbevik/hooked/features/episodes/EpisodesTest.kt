/*
 * Checks the episodes sheet of a story. The sheet lists the current season with the open story
 * starred, can switch seasons, and opens the chosen episode by its object id. open builds a
 * StoryActivity for a uid, sheet finds the view of the fragment tagged "episodes", and episodes
 * turns each laid-out row into its title, with "*" appended when the row's check mark shows.
 */
package tv.zalbevik.hooked.features.episodes

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.story.STORY_OBJECT_ID_EXTRA
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity

class EpisodesTest : StandInTest() {

    private fun open(uid: String) = Robolectric.buildActivity(
        StoryActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), StoryActivity::class.java).putExtra(STORY_UID_EXTRA, uid)
    ).setup().get()

    private fun StoryActivity.sheet() = supportFragmentManager.findFragmentByTag("episodes")?.view

    /** Waits for the sheet's list and gives the titles of its episodes, the current one marked with a star. */
    private fun StoryActivity.episodes(): List<String> {
        // Waits until the sheet exists, has an adapter and has laid out at least one row. Rows are
        // read from the RecyclerView's children, so only rows that are laid out are counted.
        await { sheet()?.findViewById<RecyclerView>(R.id.listStories)?.let { it.adapter != null && it.childCount > 0 } == true }
        val list = sheet()!!.findViewById<RecyclerView>(R.id.listStories)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.storyTitle).text.toString() + if (it.findViewById<View>(R.id.checkMark).isShown) "*" else ""
        }
    }

    @Test
    fun theSheetListsTheSeasonsEpisodesAndOpensTheChosenOne() {
        val activity = open("night-shift")
        // The episode button is clicked only after the message list has its adapter.
        await { activity.findViewById<RecyclerView>(R.id.listMessages).adapter != null }
        activity.findViewById<View>(R.id.episodeTxt).performClick()
        assertEquals(1, activity.episodes().size)
        // The first season's one episode is the open story, so it carries the star.
        assertTrue(activity.episodes().single().endsWith("*"))

        activity.sheet()!!.findViewById<View>(R.id.seasonBtn).performClick()
        lateinit var season2: View
        await {
            // The season picker can be absent on early polls; the count then falls back to 0, so
            // no child is read.
            val seasons = activity.findViewById<RecyclerView>(R.id.seasonsList)
            (0 until (seasons?.childCount ?: 0)).map { seasons.getChildAt(it).findViewById<TextView>(R.id.genreTxt) }
                .firstOrNull { it.text == "Season 2" }?.also { season2 = it } != null
        }
        season2.performClick()
        // Season 2's one episode is not the open story, so its row has no star.
        await { activity.episodes().singleOrNull()?.endsWith("*") == false }
        activity.sheet()!!.findViewById<RecyclerView>(R.id.listStories).getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        // Clicking the row starts a screen whose intent carries that episode's object id, s2.
        assertEquals("s2", next.getStringExtra(STORY_OBJECT_ID_EXTRA))
    }
}
