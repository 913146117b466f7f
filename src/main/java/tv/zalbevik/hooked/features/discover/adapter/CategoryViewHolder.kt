/*
 * Base holder for the channel adapter, whose subclasses fill a row and wire its click to the
 * select callback.
 */
package tv.zalbevik.hooked.features.discover.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.features.discover.CategoryChannelWrapper

abstract class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(category: CategoryChannelWrapper, select: (CategoryChannelWrapper) -> Unit)
}
