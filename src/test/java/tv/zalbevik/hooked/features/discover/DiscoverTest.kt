/*
 * Exercises the Discover tab of HomeActivity: its sections and see-all lists, keyword search,
 * carousels and genre suggestions. discover() opens the tab and waits for the section list's
 * adapter. item() scrolls a RecyclerView one position per poll until a laid-out child shows the
 * wanted text, since only children on screen can be searched. Started activities are read through
 * Robolectric's record of started intents.
 */
package tv.zalbevik.hooked.features.discover

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.story.STORY_UID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity

class DiscoverTest : StandInTest() {

    private fun discover(): HomeActivity = home().also {
        it.findViewById<BottomNavigationView>(R.id.homeNavigation).selectedItemId = R.id.search
        await { it.findViewById<RecyclerView>(R.id.discoverLayout)?.adapter != null }
    }

    /** The first item, scrolled to, whose text view [id] reads [text]. */
    private fun RecyclerView.item(id: Int, text: String): View {
        var position = 0
        lateinit var item: View
        await {
            // The position wraps by the item count: with 4 items it scrolls to 0, 1, 2, 3, 0 and
            // so on; with no adapter yet, modulo 1 stays at 0.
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
        // See all for the section lists its 3 stories under the section's title.
        await { activity.findViewById<RecyclerView>(R.id.listStories)?.adapter?.itemCount == 3 }
        assertEquals("Mysteries", activity.findViewById<TextView>(R.id.title).text)
    }

    @Test
    fun aKeywordFindsTheMatchingStoriesAndOpensOne() {
        val activity = discover()
        val input = activity.findViewById<EditText>(R.id.searchInput)
        val results = activity.findViewById<RecyclerView>(R.id.searchResultLayout)
        // The suggestions open as one starts typing; the results, once there, are on top.
        input.requestFocus()
        input.setText("no such words")
        await { results.isShown && results.adapter?.itemCount == 0 }
        input.setText("train")
        // The keyword leaves one matching result.
        await { results.adapter?.itemCount == 1 }
        tap(results.item(R.id.storyTitle, "Last Train"))
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in started for both
        // checks.
        await { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(StoryActivity::class.java.name, started!!.component!!.className)
        assertEquals("last-train", started!!.getStringExtra(STORY_UID_EXTRA))
    }

    @Test
    fun aCarouselShowsItsStoriesSideBySideAndOneOpens() {
        val activity = discover()
        var started: Intent? = null
        // Once on screen, the carousel shows its second story beside the first, and the first is tapped.
        await {
            // The carousel is looked up on every poll, since scrolling can rebind the section item
            // that holds it.
            val carousel = activity.findViewById<RecyclerView>(R.id.discoverLayout).item(R.id.titleTxt, "Mysteries").findViewById<RecyclerView>(R.id.carousel)
            carousel.getChildAt(0)?.takeIf { carousel.isAttachedToWindow }?.let {
                // The second story must be shown with its left edge inside the carousel's width,
                // so two stories sit side by side.
                assertTrue(carousel.getChildAt(1)?.let { second -> second.isShown && second.left < carousel.width } == true)
                tap(it)
            }
            // Polling goes on until the tap has started an activity.
            shadowOf(activity).nextStartedActivity?.also { started = it } != null
        }
        assertEquals(StoryActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun aGenreSuggestionShowsThatGenresStories() {
        val activity = discover()
        activity.findViewById<EditText>(R.id.searchInput).requestFocus()
        val suggestions = activity.findViewById<RecyclerView>(R.id.suggestionsList)
        await { suggestions.isShown && suggestions.adapter != null }
        // Tapping the genre suggestion lists that genre's single story.
        suggestions.item(R.id.name, "Horror").performClick()
        await { activity.findViewById<RecyclerView>(R.id.listStories)?.adapter?.itemCount == 1 }
    }
}
