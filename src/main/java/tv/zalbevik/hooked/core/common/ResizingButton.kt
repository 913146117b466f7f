/*
 * Button that shrinks to 95% while pressed and returns to full size on release or cancel, each
 * animation taking 200 ms. The touch listener is installed in init. It returns false, so normal
 * click handling still runs.
 */
package tv.zalbevik.hooked.core.common

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button

open class ResizingButton(context: Context, attributeSet: AttributeSet) :
    Button(context, attributeSet) {

    init {
        resizeViewOnClick()
    }

    /**
     * Any later setOnTouchListener call on this view replaces this listener and removes the press
     * effect, so calling this again restores it.
     */
    fun resizeViewOnClick() {
        setOnTouchListener { _, event ->
            Log.d("Resize", "action ${event.action}")
            when (event.action) {
                MotionEvent.ACTION_CANCEL -> {
                    Log.d("Resize", "action cancel")
                    animate().setInterpolator(DecelerateInterpolator())
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(200).start()
                }
                MotionEvent.ACTION_DOWN -> {
                    Log.d("Resize", "action down")
                    // Accelerate going into the press and decelerate coming out of it. Actions
                    // other than down, up and cancel leave the scale as it is.
                    animate().setInterpolator(AccelerateInterpolator())
                        .scaleX(.95f)
                        .scaleY(.95f)
                        .setDuration(200).start()
                }
                MotionEvent.ACTION_UP -> {
                    Log.d("Resize", "action up")
                    animate().setInterpolator(DecelerateInterpolator())
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(200).start()
                }
            }
            // Returning false leaves the event unconsumed, so Button's own touch handling still
            // sees it and click listeners fire.
            false
        }
    }
}
