/*
 * Horizontal carousel that snaps so a whole item sits centered on the screen after a fling or when
 * scrolling stops. Both fling and the idle callback take the first and last visible items from its
 * LinearLayoutManager and compute the offset that would center either one. They then smooth-scroll
 * by that offset. Centering uses the device display width rather than the view's own width.
 */
package tv.zalbevik.hooked.core.common

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PreviewRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Returning true consumes the fling, so the default fling never runs. Flings slower than 1000
     * px/s in either direction pick a target by where the items sit. Faster ones pick it by
     * direction alone.
     */
    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        val lm = layoutManager as LinearLayoutManager
        val width = Resources.getSystem().displayMetrics.widthPixels

        var lastPos = lm.findLastVisibleItemPosition()
        var lastItemRight = lm.findViewByPosition(lastPos)
        var firstPos = lm.findFirstVisibleItemPosition()
        var firstItemRight = lm.findViewByPosition(firstPos)

        // Example: width 1080 and item width 600 give left = 240, the x a centered item's left
        // edge would have, and right = 840, a centered item's right edge.
        val left : Int = (width - lastItemRight!!.width) / 2
        val right : Int = ((width - firstItemRight!!.width) / 2) + firstItemRight.width

        // Scrolling by leftVal moves the last visible item to center, and scrolling by -rightVal
        // moves the first. With left 240, a last item at x 900 gives leftVal 660.
        val leftVal = lastItemRight!!.left - left
        val rightVal = (right -  firstItemRight.getRight())

       // If the last item starts past mid-screen, the first item wins. If the first item ends
       // before mid-screen, the last item wins. Otherwise the fling direction decides.
       if (Math.abs(velocityX) < 1000) {
           if (lastItemRight!!.getLeft() > width/2)
               smoothScrollBy(-rightVal, 0)
           else if (firstItemRight!!.getRight() < (width/2))
               smoothScrollBy(leftVal, 0)
           else //velocity > 0 is scrolling to the right, velocity < 0 is scrolling to the left.
               if (velocityX > 0)
                   smoothScrollBy(leftVal, 0)
               else
                   smoothScrollBy(-rightVal, 0)
            return true
       }

        // A positive velocityX centers the last visible item; zero or negative centers the first.
        if (velocityX > 0)
            smoothScrollBy(leftVal, 0)
        else
            smoothScrollBy(-rightVal, 0)

        return true
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)

        // When scrolling stops, only the two position checks run. If neither holds, nothing
        // scrolls.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {

            val lm = layoutManager as LinearLayoutManager
            val width = Resources.getSystem().displayMetrics.widthPixels
            var lastPos = lm.findLastVisibleItemPosition()
            var lastItemRight = lm.findViewByPosition(lastPos)
            var firstPos = lm.findFirstVisibleItemPosition()
            var firstItemRight = lm.findViewByPosition(firstPos)

            val left : Int = (width - lastItemRight!!.width) / 2
            val right : Int = ((width - firstItemRight!!.width) / 2) + firstItemRight.width

            val leftVal = lastItemRight!!.left - left
            val rightVal = (right -  firstItemRight.getRight())

            if (lastItemRight!!.getLeft() > width/2)
                smoothScrollBy(-rightVal, 0)
            else if (firstItemRight!!.getRight() < (width/2))
                smoothScrollBy(leftVal, 0)
        }
    }

    /**
     * Reports the first item that fits wholly on screen, which is NO_POSITION (-1) when none does.
     */
    val firstVisibleItemPosition : Int get() {
        val layoutManager = (layoutManager as LinearLayoutManager)
        return layoutManager.findFirstCompletelyVisibleItemPosition()
    }

}
