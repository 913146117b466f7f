/*
 * Makes smooth scrolling take a fixed time per scrolled chunk, whatever the distance to the
 * target, by swapping in a custom `LinearSmoothScroller`.
 */
package tv.zalbevik.hooked.features.story

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import tv.zalbevik.hooked.helpers.MiscHelper

class SlowerLinearLayoutManager(context: Context) : LinearLayoutManager(context){

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            // same scroll duration whatever the distance
            override fun calculateTimeForScrolling(dx: Int): Int {
                // Milliseconds; `LinearSmoothScroller` also bases its deceleration time on this
                // value.
                return 100
            }
        }

        MiscHelper.debug("Animation start smooth scroll")

        // The target must be set before `startSmoothScroll`, which uses it to find the view to
        // stop on.
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

}
