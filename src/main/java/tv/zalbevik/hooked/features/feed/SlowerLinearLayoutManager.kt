/*
 * Replaces the layout manager's smooth scroll to a position with a LinearSmoothScroller that
 * reports a fixed 100 ms per scroll step, whatever the distance. Larger steps therefore move
 * faster rather than taking longer.
 */
package tv.zalbevik.hooked.features.feed

import android.content.Context
import android.util.Log

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SlowerLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context) : super(context)

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val linearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            // Every scroll step takes the same fixed time, whatever the distance
            override fun calculateTimeForScrolling(dx: Int): Int {
                return 100
            }
        }
        Log.d("PreviewReaderView", "Animation start smooth scroll")
        // The target has to be set before startSmoothScroll, which passes the scroller to the
        // RecyclerView to run.
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }
}
