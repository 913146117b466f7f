/*
 * Fills one library row from a Story: its cover, title and click action. Depending on the
 * LibraryType, it also shows a progress bar, an episode label and a delete button. Progress comes
 * from the "hooked" preferences file, using the same key names that
 * ProfileRepository.getCurrentlyReading checks. Every optional view is explicitly shown or hidden
 * on each bind, so a recycled row never keeps the previous story's state.
 */
package tv.zalbevik.hooked.features.account

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.models.Story

class ProfileStoryViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * When delete is null, the delete button can still be shown for CONTINUE and LATER rows, but
     * tapping it does nothing.
     */
    fun bind(
        story: Story,
        type: LibraryType,
        select: (story: Story) -> Unit,
        delete: ((Story, LibraryType) -> Unit)? = null
    ) {
        itemView.let {
            (it as ResizeClickableConstraintLayout).run {
                // Uses url unless it is null or blank, otherwise falls back to the thumbnail.
                val url = story.url.takeIf { !it.isNullOrBlank() } ?: story.thumbnail
                loadImage(url, it.findViewById<ImageView>(R.id.storyCover))
                itemView.setOnClickListener {
                    select(story)
                }

                itemView.findViewById<TextView>(R.id.storyTitle).text = story.seriesTitle

                if(type == LibraryType.CONTINUE) {
                    val preferences = context.getSharedPreferences("hooked", Context.MODE_PRIVATE)
                    if(story.isVideoExists) {
                        // For a video, progress is the saved position and max is the stored
                        // duration converted to Int; position 30000 with duration 120000 fills a
                        // quarter of the bar.
                        val videoTime = preferences.getInt("v-${story.objectId}", 0)
                        val duration =  preferences.getLong("v-${story.objectId}_duration", 0)

                        // A duration of 0, the default when none is saved, hides the bar.
                        if(duration > 0) {
                            itemView.findViewById<ProgressBar>(R.id.previewProgress).show()
                            itemView.findViewById<ProgressBar>(R.id.previewProgress).max = duration.toInt()
                            itemView.findViewById<ProgressBar>(R.id.previewProgress).progress = videoTime
                        } else {
                            itemView.findViewById<ProgressBar>(R.id.previewProgress).hide()
                        }

                    } else {
                        // For a chat story, progress is the current message index over the stored
                        // "_size" value; index 5 of size 20 fills a quarter of the bar.
                        val messageIndex = preferences.getInt("${story.objectId}_currentMessage", 0)
                        val time = preferences.getInt("${story.objectId}_size", 0)

                        if(time > 0){
                            itemView.findViewById<ProgressBar>(R.id.previewProgress).show()
                            itemView.findViewById<ProgressBar>(R.id.previewProgress).max = time
                            itemView.findViewById<ProgressBar>(R.id.previewProgress).progress = messageIndex
                        } else {
                            itemView.findViewById<ProgressBar>(R.id.previewProgress).hide()
                        }
                    }

                    // The label appears only for stories with more than one episode, for example
                    // "2 / 5".
                    if((story.episodeCount) > 1){
                        itemView.findViewById<TextView>(R.id.episodes).show()
                        itemView.findViewById<TextView>(R.id.episodes).text = "${story.episodeIndex} / ${story.episodeCount}"
                    } else {
                        itemView.findViewById<TextView>(R.id.episodes).hide()
                    }

                } else {
                    // Rows that are not CONTINUE hide both views, so they do not keep what a
                    // recycled CONTINUE row showed.
                    itemView.findViewById<TextView>(R.id.episodes).hide()
                    itemView.findViewById<ProgressBar>(R.id.previewProgress).hide()
                }

                if(type == LibraryType.CONTINUE || type == LibraryType.LATER) {
                    itemView.findViewById<ImageView>(R.id.deleteBtn).show()
                    // The listener is set again on every bind, so it captures the current story
                    // and type rather than those of a recycled row.
                    itemView.findViewById<ImageView>(R.id.deleteBtn).setOnClickListener {
                        delete?.invoke(story, type)
                    }
                } else {
                    itemView.findViewById<ImageView>(R.id.deleteBtn).hide()
                }
            }
        }
    }

}
