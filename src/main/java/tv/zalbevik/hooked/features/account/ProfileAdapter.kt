/*
 * Shows a fixed list of stories for one library section. It inflates item_story for each row and
 * hands the story, the section type and both callbacks to ProfileStoryViewHolder.bind. The delete
 * callback is optional and is passed on as null when it is absent.
 */
package tv.zalbevik.hooked.features.account

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.models.Story

class ProfileAdapter(
    val stories: List<Story>,
    private val type: LibraryType,
    private val select: (story: Story) -> Unit,
    val delete: ((story: Story, type: LibraryType) -> Unit)? = null
): RecyclerView.Adapter<ProfileStoryViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileStoryViewHolder {
        return ProfileStoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_story, parent, false))
    }

    override fun getItemCount(): Int {
        return stories.size
    }

    override fun onBindViewHolder(holder: ProfileStoryViewHolder, position: Int) {
        holder.bind(stories[position], type, select, delete)
    }
}
