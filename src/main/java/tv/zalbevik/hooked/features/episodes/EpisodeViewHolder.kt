/*
 * Fills one episode row for a story. A click forwards that story to onSelected. The title is
 * episodeTitle, or a formatted fallback when that is null. The row whose uid matches currentUid
 * shows the check mark with a white title, while every other row hides the mark and uses gray.
 */
package tv.zalbevik.hooked.features.episodes

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory

class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(currentUid: String, story: NewStory, onSelected: (NewStory) -> Unit) {
        // The listener is set again on every bind, so a reused holder reports the story it
        // currently shows.
        itemView.setOnClickListener {
            onSelected(story)
        }

        // When episodeTitle is null, the episode_title string resource is formatted with
        // episodeIndex.
        itemView.findViewById<TextView>(R.id.storyTitle).text =
            story.episodeTitle
                ?: itemView.resources.getString(R.string.episode_title, story.episodeIndex)

        // Both branches set the mark and the colour because holders are recycled; otherwise a row
        // could keep a previous row's check mark.
        if (story.uid == currentUid) {
            itemView.findViewById<ImageView>(R.id.checkMark).show()
            itemView.findViewById<TextView>(R.id.storyTitle).setTextColor(itemView.resources.getColor(R.color.white))
        } else {
            itemView.findViewById<ImageView>(R.id.checkMark).hide()
            itemView.findViewById<TextView>(R.id.storyTitle).setTextColor(
                itemView.resources.getColor(
                    R.color.hooked_brown_gray
                )
            )
        }
    }
}
