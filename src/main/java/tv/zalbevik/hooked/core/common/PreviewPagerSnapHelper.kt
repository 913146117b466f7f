/*
 * Snaps a RecyclerView one page at a time exactly as PagerSnapHelper does, only logging each
 * chosen snap view and target position.
 */
package tv.zalbevik.hooked.core.common

import android.util.Log
import android.view.View

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class PreviewPagerSnapHelper : PagerSnapHelper() {

  private val TAG = javaClass.simpleName

  override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {

    val view = super.findSnapView(layoutManager)

    Log.d(TAG, "view : $view")

    return view
  }

  override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int): Int {

    // super returns RecyclerView.NO_POSITION when it finds no target, and that value is passed
    // through unchanged.
    val position = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)

    Log.d(TAG, "position : $position")

    return position
  }
}
