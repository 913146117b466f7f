/*
 * Overrides only smoothScrollToPosition. Each call builds a new LinearSmoothScroller aimed at the
 * position, whose time calculation returns 100 for any distance, and starts it at once, which
 * replaces any smooth scroll already running on this layout manager.
 */
package tv.zalbevik.hooked.features.story.reader

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import tv.zalbevik.hooked.helpers.MiscHelper

class SlowerLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int
    ) {
        val linearSmoothScroller: LinearSmoothScroller =
            object : LinearSmoothScroller(recyclerView.context) {
                // Fixed scroll duration in milliseconds, independent of distance
                override fun calculateTimeForScrolling(dx: Int): Int {
                    return 100
                }
            }

        MiscHelper.debug("Animation start smooth scroll")
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }
}
