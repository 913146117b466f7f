/*
 * A ConstraintLayout that inflates its own support layout, paints itself orange and lets callers
 * react to its close button.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import tv.zalbevik.hooked.R

class OSSupportView(
    context: Context,
    attributeSet: AttributeSet
) : ConstraintLayout(context, attributeSet) {
    init {
        // Passing this as root attaches the layout's children directly to this view.
        View.inflate(context, R.layout.view_os_support, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.orange_support))
    }

    /**
     * Each call replaces any earlier listener on closeBtn, which must exist in the inflated
     * layout.
     */
    fun onExitClicked(click: () -> Unit) {
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            click.invoke()
        }
    }
}
