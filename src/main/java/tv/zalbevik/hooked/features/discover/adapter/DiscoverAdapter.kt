/*
 * Shows stories as cover cells and lets callers replace or extend the list. Each story's type
 * field is the view type that picks the layout, and each holder binds its story with the shared
 * select callback.
 */
package tv.zalbevik.hooked.features.discover.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Story

class DiscoverAdapter(private val stories: ArrayList<Story>,  private val select: (Story) -> Unit) : RecyclerView.Adapter<StoryCoverViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryCoverViewHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item, parent, false)
        // Type 2 inflates the loading layout, and every other type uses the normal grid item.
        if(viewType == 2)
            view = LayoutInflater.from(parent.context).inflate(R.layout.grid_loading, parent, false)



        return StoryCoverViewHolder(view)

    }

    override fun onBindViewHolder(holder: StoryCoverViewHolder, position: Int) {

        holder.bind(stories[position], select)
    }

    override fun getItemCount(): Int {
        MiscHelper.debug("Paging itemcount:" + stories.size)
        return stories.size
    }

    override fun getItemViewType(position: Int): Int {
        return stories[position].type
    }

    /**
     * Empties and refills the list given to the constructor, so the caller's list changes too,
     * then redraws every row.
     */
    fun changeData(stories: ArrayList<Story>) {
        this.stories.clear()
        this.stories.addAll(stories)
        notifyDataSetChanged()
    }

    fun addData(stories: List<Story>) {
        this.stories.addAll(stories)
        notifyDataSetChanged()
    }
}
