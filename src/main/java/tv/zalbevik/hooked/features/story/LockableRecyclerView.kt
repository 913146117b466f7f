/*
 * Blocks all touch input on a RecyclerView while `lockTouches` is true, so the list can be frozen
 * during programmatic scrolling or other states.
 */
package tv.zalbevik.hooked.features.story

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class LockableRecyclerView(context: Context, attributeSet: AttributeSet) : RecyclerView(context, attributeSet) {

    var lockTouches = false

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        return if (this.lockTouches) {
            false
        } else{
            super.onTouchEvent(e)
        }
    }

    /**
     * Returning false here stops the event before it reaches child views as well as the list
     * itself.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return if (this.lockTouches) {
            false
        } else{
            super.dispatchTouchEvent(ev)
        }
    }

}
