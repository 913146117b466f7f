/*
 * Lists category wrappers, picking each row's layout and holder from the wrapper's category type.
 * getItemViewType returns that type's value, onCreateViewHolder maps it to a layout and holder,
 * and onBindViewHolder gives the holder the wrapper plus the shared select callback.
 */
package tv.zalbevik.hooked.features.discover.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.features.discover.Category
import tv.zalbevik.hooked.features.discover.CategoryChannelWrapper

class ChannelAdapter(private val channels: List<CategoryChannelWrapper>, private val selectChannel: (CategoryChannelWrapper) -> Unit) : RecyclerView.Adapter<CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        // Channel rows get their own layout and holder, while every other type shares
        // TextCategoryViewHolder and differs only in layout.
        if(viewType == Category.CHANNEL.value) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.genre_row, parent, false)
            return ChannelViewHolder(itemView)
        }
        else {
            val itemView : View

            // Search uses its own layout, and privacy, debug settings and any other value all
            // inflate the privacy layout.
            if(viewType == Category.SEARCH.value) {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.genre_row_search, parent, false)
            }
            else if(viewType == Category.PRIVACY.value){
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.genre_row_privacy, parent, false)
            }
            else if(viewType == Category.DEBUG_SETTINGS.value) {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.genre_row_privacy, parent, false)
            }
            else
            {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.genre_row_privacy, parent, false)
            }
            return TextCategoryViewHolder(itemView)

        }

    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(channels[position], selectChannel)
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    /**
     * The category's integer value doubles as the view type, so it must match the values tested in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return channels[position].type.value
    }
}
