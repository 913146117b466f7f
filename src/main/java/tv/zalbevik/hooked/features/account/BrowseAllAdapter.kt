/*
 * Adapts a fixed list of stories to a RecyclerView, inflating a story_browse_row for each item.
 * StoryViewHolder binds every row with the shared select callback, which BrowseFragment uses to
 * emit SelectStory. The adapter has no method that changes its list, so BrowseFragment builds a
 * new adapter on every ShowAllStories render.
 */
package tv.zalbevik.hooked.features.account

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.models.Story

class BrowseAllAdapter(private val stories: List<Story>, private val select: (Story) -> Unit): RecyclerView.Adapter<StoryViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        return StoryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.story_browse_row, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return stories.size
    }

    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        holder.bind(stories[position], select)
    }

}
