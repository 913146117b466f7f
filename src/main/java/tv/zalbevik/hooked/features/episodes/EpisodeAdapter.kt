/*
 * Feeds a RecyclerView with episode rows from a list that may hold nulls. Each non-null story is
 * bound to an EpisodeViewHolder together with the current uid and the selection callback.
 * getSelectedPosition locates the current story in the same list.
 */
package tv.zalbevik.hooked.features.episodes

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory

class EpisodeAdapter(
    val currentUid: String,
    val stories: List<NewStory?>,
    val onSelected: (NewStory) -> Unit
) : RecyclerView.Adapter<EpisodeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.episode_row, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {

        // Null entries still count toward getItemCount, but their holder is left unbound and keeps
        // whatever a previous bind set.
        stories[position]?.let {
            holder.bind(currentUid, it, onSelected)
        }
    }

    override fun getItemCount() = stories.size

    /**
     * Returns the index of the first story whose uid equals currentUid, or -1 if there is none.
     * For example, a match at the third entry gives 2.
     */
    fun getSelectedPosition(): Int {
        var i = 0
        for (story in stories) {
            // Null entries never match and are passed over.
            if (story?.uid == currentUid) {
                return i
            }
            i++
        }
        return -1
    }
}
