package tv.zalbevik.hooked.core.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide

/**
 * A clickable layout that shrinks to 95% while pressed, as ResizingButton does, and loads its
 * cover image. changeViewToResize makes one child shrink instead of the whole layout.
 */
open class ResizeClickableConstraintLayout(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {

    private var viewToResize: View = this

    init {
        // Returning false lets the layout handle the event too, so clicks still work.
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> viewToResize.animate().setInterpolator(AccelerateInterpolator())
                    .scaleX(.95f).scaleY(.95f).setDuration(200).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> viewToResize.animate()
                    .setInterpolator(DecelerateInterpolator()).scaleX(1f).scaleY(1f).setDuration(200).start()
            }
            false
        }
    }

    fun changeViewToResize(view: View) {
        viewToResize = view
    }

    fun loadImage(url: String?, imageView: ImageView) {
        Glide.with(this).load(url).into(imageView)
    }
}
