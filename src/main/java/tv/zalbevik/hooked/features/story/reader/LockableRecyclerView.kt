/*
 * RecyclerView that, while lockTouches is set, refuses every touch at both dispatch and handling,
 * returning false so events neither scroll the list nor reach its children.
 */
package tv.zalbevik.hooked.features.story.reader

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class LockableRecyclerView(context: Context, attributeSet: AttributeSet) :
    RecyclerView(context, attributeSet) {

    var lockTouches = false

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (lockTouches) return false
        return super.onTouchEvent(e)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (lockTouches) return false
        return super.dispatchTouchEvent(ev)
    }
}
