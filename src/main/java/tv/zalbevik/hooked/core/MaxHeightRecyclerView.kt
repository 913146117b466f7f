/*
 * A RecyclerView that draws a divider drawable between vertically stacked items and never measures
 * taller than 96dp, shrinking to fit shorter content.
 */
package tv.zalbevik.hooked.core

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.dpToPx

class MaxHeightRecyclerView(context: Context, attributeSet: AttributeSet) :
    RecyclerView(context, attributeSet) {

    init {
        addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(resources.getDrawable(R.drawable.divider))
            }
        )
    }

    // Height is capped at 96dp
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // AT_MOST lets content shorter than 96dp keep its own height. The parent's heightSpec is
        // discarded entirely, so the parent's own height limit is not applied.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(96.dpToPx(context), MeasureSpec.AT_MOST))
    }
}
