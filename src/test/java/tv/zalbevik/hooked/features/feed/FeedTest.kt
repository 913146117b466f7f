/*
 * Exercises the home feed: paging, story previews, the video story's player and end block, audio
 * previews, the genre filter, saving, and paywall gating. feed returns the list. nextPage scrolls
 * until the adapter holds six items. preview scrolls until a row's message preview has its adapter
 * and returns that row's view. Tests that edit backend.seed restore it in a finally block, so
 * later tests see the seed unchanged.
 */
package tv.zalbevik.hooked.features.feed

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import org.robolectric.Shadows.shadowOf
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.story.NAVIGATION_CONTEXT
import tv.zalbevik.hooked.features.story.STORY_OBJECT_ID_EXTRA
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.helpers.ConfigHelper

class FeedTest : StandInTest() {

    private fun HomeActivity.feed() = findViewById<RecyclerView>(R.id.feedList)

    /** Nearing the end of the first page asks for the next: the fourth and fifth stories. */
    private fun HomeActivity.nextPage() = await {
        // A scroll is started only while the list is idle, so repeated polls don't interrupt a
        // scroll in progress. Position 2 is the last row of the first page.
        if (feed().scrollState == RecyclerView.SCROLL_STATE_IDLE) feed().smoothScrollToPosition(2)
        // Six items are 1 blank header plus 3 stories on the first page plus 2 on the next page.
        feed().adapter!!.itemCount == 6
    }

    private fun HomeActivity.preview(position: Int): View {
        await {
            // A row is ready when its view holder exists and its message preview list has an
            // adapter.
            val ready = feed().findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.textPreview)
                ?.let { it.findViewById<RecyclerView>(R.id.listMessages).adapter != null } == true
            // Scrolls to it (or, if a new page reset it there, away and back) until the story is previewed.
            val there = (feed().layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == position
            // For example, if position 1 is already the first fully visible row but not ready, the
            // scroll goes to 0, and a later poll scrolls back to 1.
            if (!ready && feed().scrollState == RecyclerView.SCROLL_STATE_IDLE) feed().smoothScrollToPosition(if (there) position - 1 else position)
            ready
        }
        return feed().findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun theFeedShowsAPageOfStoriesWithTheirFirstMessagesAndAppendsTheNext() {
        val activity = home()
        // A blank header, then one preview a story: a page of three, then the fourth.
        await { activity.feed()?.adapter?.itemCount == 4 }
        val preview = activity.preview(1).findViewById<RecyclerView>(R.id.listMessages)
        // The preview must show more than one message, not only its first.
        await { preview.adapter!!.itemCount > 1 }
        activity.nextPage()
    }

    @Test
    fun theVideoStoryShowsItsPreviewAndOpensInThePlayerWhoseEndOffersTheNextStoryOrTheCredits() {
        val activity = home()
        activity.nextPage()
        lateinit var row: View
        await {
            // After two pages the rows are indexes 0 to 5, so row 5 is the last story.
            if (activity.feed().scrollState == RecyclerView.SCROLL_STATE_IDLE) activity.feed().smoothScrollToPosition(5)
            activity.feed().findViewHolderForAdapterPosition(5)?.itemView?.takeIf { it.findViewById<View>(R.id.title).isShown }?.also { row = it } != null
        }
        assertEquals("Trevor and the Virgin", row.findViewById<TextView>(R.id.title).text)
        // A story after the video, the channel's last, so that its end has one to offer.
        val stories = backend.seed.getAsJsonArray("stories")
        // A copy of the first story with its own id and uid, appended to the seed before the story
        // is opened.
        val after = stories[0].deepCopy().asJsonObject.apply { addProperty("id", "s6"); addProperty("uid", "after-the-video") }
        stories.add(after)
        try {
            tap(row.findViewById(R.id.fullImg))
            var started: Intent? = null
            await { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
            val story = Robolectric.buildActivity(StoryActivity::class.java, started).setup().get()
            await { story.findViewById<View>(R.id.videoPlayer).isShown }
            // At the credits, the next story's countdown and "Watch credits", inside the window.
            val end = story.findViewById<View>(R.id.nextVideoStoryBlock)
            await { end.isShown }
            // This is the block's y in window coordinates. The block's top and bottom must both
            // lie within the decor view's height.
            val top = IntArray(2).also { end.getLocationInWindow(it) }[1]
            assertTrue("end block at y = $top", top >= 0 && top + end.height <= story.window.decorView.height)
            val credits = story.findViewById<View>(R.id.watchEndBtn)
            tap(credits)
            // Tapping Watch credits hides that button.
            assertEquals(View.GONE, credits.visibility)
        } finally {
            // Removed in finally, so the seed is restored even when an assertion fails.
            stories.remove(after)
        }
    }

    @Test
    fun theAudioPreviewDownloadsItsClipAndPlaysIt() {
        val activity = home()
        val audio = activity.preview(1).findViewById<ImageView>(R.id.peviewAudioBtn)
        tap(audio)
        // The clip is cached as s1.mp3 under cacheDir, and the button's drawable becomes the
        // unmuted icon.
        await { File(activity.cacheDir, "s1.mp3").exists() && shadowOf(audio.drawable).createdFromResId == R.drawable.preview_unmuted }
    }

    @Test
    fun aClipThatFailsToDownloadLeavesTheFeedWorking() {
        // first() fails the test if the seed has no story with id s1.
        val audio = backend.seed.getAsJsonArray("stories").map { it.asJsonObject }.first { it["id"].asString == "s1" }["audio"].asJsonObject
        val clip = audio["soundFileUrl"].asString
        // The stand-in has no such clip: it answers 404.
        audio.addProperty("soundFileUrl", clip.replace(".wav", ".mp3"))
        try {
            val activity = home()
            tap(activity.preview(1).findViewById(R.id.peviewAudioBtn))
            await { !File(activity.cacheDir, "s1.mp3").exists() }
            // After the failed download, opening the genre picker must still show its list.
            activity.findViewById<View>(R.id.genreSelector).performClick()
            await { activity.findViewById<View>(R.id.genresList)?.isShown == true }
        } finally {
            audio.addProperty("soundFileUrl", clip)
        }
    }

    @Test
    fun choosingAGenreShowsItsStories() {
        val activity = home()
        // The first page must be loaded before the picker opens.
        await { activity.feed()?.adapter?.itemCount == 4 }
        activity.findViewById<View>(R.id.genreSelector).performClick()
        lateinit var horror: View
        await {
            val genres = activity.findViewById<RecyclerView>(R.id.genresList)
            (0 until (genres?.childCount ?: 0)).map { genres.getChildAt(it).findViewById<TextView>(R.id.genreTxt) }
                .firstOrNull { it.text == activity.getString(R.string.genre_horror) }?.also { horror = it } != null
        }
        horror.performClick()
        // By the count of 4 for a header and a page of three, 2 items are the header and one
        // horror story.
        await { activity.feed().adapter!!.itemCount == 2 }
        // The selector shows the chosen genre's name.
        assertEquals(activity.getString(R.string.genre_horror), activity.findViewById<TextView>(R.id.genreSelector).text)
    }

    @Test
    fun savingAndUnsavingAStoryChangesTheLibraryAndTheIcon() {
        val activity = home()
        val watchLater = activity.preview(1).findViewById<ImageView>(R.id.watchLaterImg)
        val user = user()
        // True only while the user's savedStories array exists and contains s1.
        val saved = { user.getAsJsonArray("savedStories")?.contains(JsonPrimitive("s1")) == true }
        watchLater.performClick()
        // Saving both records s1 for the user and switches the icon to saved_icon.
        await { saved() && shadowOf(watchLater.drawable).createdFromResId == R.drawable.saved_icon }
        watchLater.performClick()
        // Unsaving both removes s1 and switches the icon back to watch_later.
        await { !saved() && shadowOf(watchLater.drawable).createdFromResId == R.drawable.watch_later }
    }

    @Test
    fun aPreviewOpensItsStoryOrThePaywallWhenItIsForSubscribers() {
        // With no subscription, a story for subscribers must lead to the paywall.
        ConfigHelper.subscription = null
        val activity = home()
        activity.preview(1).findViewById<View>(R.id.fullImg).performClick()
        var started: Intent? = null
        await { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(StoryActivity::class.java.name, started!!.component!!.className)
        assertEquals("s1", started!!.getStringExtra(STORY_OBJECT_ID_EXTRA))
        // A story opened from the feed carries NavigationContext.CHANNEL.
        assertEquals(NavigationContext.CHANNEL, started!!.getSerializableExtra(NAVIGATION_CONTEXT))

        activity.nextPage()
        // Row 2, the second story after the next page loads, is expected to be for subscribers.
        activity.preview(2).findViewById<View>(R.id.fullImg).performClick()
        await { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(PaywallActivity::class.java.name, started!!.component!!.className)
    }
}
