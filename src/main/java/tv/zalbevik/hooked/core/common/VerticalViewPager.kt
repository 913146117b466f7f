/*
 * Makes the horizontal ViewPager page vertically by rewriting each touch event's coordinates
 * before the base class sees them. Interception swaps the event, then swaps it back for the
 * children. Touch handling swaps it once and can be switched off with the enable and disable
 * calls.
 */
package tv.zalbevik.hooked.core.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class VerticalViewPager(context: Context, attrs: AttributeSet): ViewPager(context, attrs) {

    private var isScrollEnabled = true

    init {
        val transformer = DefaultTransformer()
        setPageTransformer(false, transformer)
    }

    // Swaps x and y, scaled to the view's size, so the horizontal pager logic handles vertical swipes.
    private fun swapTouchEvent(event: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()
        // On a 100x200 view, touch (25, 150) becomes (75, 50), and a second call maps it back to
        // (25, 150).
        val swappedX = (event.y / height) * width
        val swappedY = (event.x / width) * height
        event.setLocation(swappedX, swappedY)
        return event
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val intercepted = super.onInterceptTouchEvent(swapTouchEvent(event))
        // Restore the original coordinates for child views.
        swapTouchEvent(event)
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // When scrolling is off, the && stops before the swap, so the event is left as it came in
        // and false is returned.
        return isScrollEnabled && super.onTouchEvent(swapTouchEvent(ev))
    }

    fun disableScroll() {
        isScrollEnabled = false
    }

    fun enableScroll() {
        isScrollEnabled = true
    }
}
