/*
 * Signs in a first user through the backend, posts a comment through a cloud function and opens
 * the thread for "s1". A second comment is then posted through the input, and the test checks that
 * the newest is listed first and that both rows use the own-comment view type 1. A second user
 * then opens the thread again, sees view type 0, reports the first row and waits for its text to
 * turn into the reported string.
 */
package tv.zalbevik.hooked.activities

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.StandInTest
import tv.zalbevik.hooked.models.Comment

/** The old version's comment thread, started by the host as the old reader starts it. */
class OldCommentsTest : StandInTest() {

    /**
     * Each call builds a new activity, so the thread is loaded again for whichever user is
     * current.
     */
    private fun thread() = Robolectric.buildActivity(StoryCommentsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), StoryCommentsActivity::class.java).putExtra("storyId", "s1")).setup().get()

    private fun ListView.texts() = (0 until adapter.count).map { (adapter.getItem(it) as Comment).text }

    @Test
    fun aPostedCommentIsListedFirstAndAnotherUsersReportHidesItForThem() {
        // become() makes the session of the returned token the current Parse user, waiting for the
        // server.
        ParseUser.become(call("/api/app/v4/user", """{"userName": "ada", "password": "ada"}""")["sessionToken"].asString)
        // The comment is posted from outside the app, but with the same user's token.
        call("/parse/functions/save_comment", """{"storyId": "s1", "text": "Who called?"}""", ParseUser.getCurrentUser().sessionToken)
        val comments = thread()
        val list = comments.findViewById<ListView>(R.id.listComments)
        await { list.adapter.count == 1 }
        comments.findViewById<EditText>(R.id.commentInput).apply { setText("Don't answer!") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // childCount is checked as well, so the rows are drawn before child 0 is read.
        await { list.adapter.count == 2 && list.childCount == 2 }
        assertEquals(listOf("Don't answer!", "Who called?"), list.texts())
        assertEquals("Don't answer!", list.getChildAt(0).findViewById<TextView>(R.id.commentText).text)
        // Both are the user's own.
        assertEquals(listOf(1, 1), (0 until 2).map { list.adapter.getItemViewType(it) })

        ParseUser.become(call("/api/app/v4/user", """{"userName": "sam", "password": "sam"}""")["sessionToken"].asString)
        val other = thread()
        val otherList = other.findViewById<ListView>(R.id.listComments)
        await { otherList.adapter.count == 2 }
        // A comment by another user gets view type 0.
        assertEquals(0, otherList.adapter.getItemViewType(0))
        other.report(0)
        // The report goes through the server, so the test waits until the row shows the reported
        // text.
        await { otherList.getChildAt(0).findViewById<TextView>(R.id.commentText).text == other.getString(R.string.comments_reported) }
    }
}
