package tv.zalbevik.hooked.features.discover

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical list whose scrolling can be switched off, as while the search covers it.
 */
class NoScrollLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    private var isScrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        isScrollEnabled = enabled
    }

    override fun canScrollVertically() = isScrollEnabled && super.canScrollVertically()
}
