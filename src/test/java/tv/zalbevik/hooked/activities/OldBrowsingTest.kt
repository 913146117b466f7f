package tv.zalbevik.hooked.activities

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.models.Story

/** The old version's screens, started by the host. */
class OldBrowsingTest : StandInTest() {

    private fun ListView.titles() = (0 until adapter.count).map { (adapter.getItem(it) as Story).title }

    @Test
    fun aSearchFindsMatchingStoriesAndOpensOneWhoseEpisodesAreListed() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        search.findViewById<EditText>(R.id.searchInput).apply { setText("call") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val results = search.findViewById<ListView>(R.id.listStories)
        await { results.adapter.count > 0 }
        assertEquals(listOf("The First Call", "The Second Call"), results.titles())
        results.performItemClick(null, 0, 0)
        assertEquals("night-shift", shadowOf(search).nextStartedActivity.getStringExtra(STORY_UID_EXTRA))

        // The chosen story is the current one, whose series the episodes screen lists.
        val episodes = Robolectric.buildActivity(EpisodesActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), EpisodesActivity::class.java).putExtra("storyId", Story.getCurrentStory().objectId)
        ).setup().get()
        val list = episodes.findViewById<ListView>(R.id.listStories)
        await { list.adapter.count > 0 }
        assertEquals(listOf("The First Call", "The Second Call"), list.titles())
        list.performItemClick(null, 1, 1)
        assertEquals("night-shift-2", shadowOf(episodes).nextStartedActivity.getStringExtra(STORY_UID_EXTRA))
    }

    @Test
    fun theMatureGateAcceptsWith921OrCloses() {
        val accepted = Robolectric.buildActivity(MatureActivity::class.java).setup().get()
        accepted.findViewById<View>(R.id.matureAccept).performClick()
        assertEquals(921, shadowOf(accepted).resultCode)
        val closed = Robolectric.buildActivity(MatureActivity::class.java).setup().get()
        closed.findViewById<View>(R.id.matureClose).performClick()
        assertEquals(true, closed.isFinishing)
    }
}
