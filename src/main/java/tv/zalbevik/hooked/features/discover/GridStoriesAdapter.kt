/*
 * Shows a list of stories as a grid. Each item inflates grid_item_story, and its root is given the
 * cover card to resize; GridStoryViewHolder then binds it with the open callback. The adapter
 * reads the list it was given directly, so changes to that list appear only after a notify call.
 */
package tv.zalbevik.hooked.features.discover

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout
import tv.zalbevik.hooked.core.network.NewStory

class GridStoriesAdapter(val stories: ArrayList<NewStory>, val openStory: (story: NewStory) -> Unit) : RecyclerView.Adapter<GridStoryViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridStoryViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.grid_item_story, parent, false) as ResizeClickableConstraintLayout
        itemView.changeViewToResize(itemView.findViewById<CardView>(R.id.cardCover))
        return GridStoryViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return this.stories.size
    }

    /**
     * pos comes from RecyclerView and stays below getItemCount, which is the list's size.
     */
    override fun onBindViewHolder(holder: GridStoryViewHolder, pos: Int) {
        val story = this.stories[pos]
        holder.bind(story, this.openStory)
    }
}
