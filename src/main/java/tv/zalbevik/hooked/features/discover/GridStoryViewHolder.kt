/*
 * Binds one story into a grid card. It loads the cover through the card's resizable root and sends
 * a click to the select callback with only the story. It also sets the series title and shows a
 * video or audio badge when the story has one.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout
import tv.zalbevik.hooked.core.network.NewStory

class GridStoryViewHolder(view: View): RecyclerView.ViewHolder(view) {
    fun bind(story: NewStory, select: (story: NewStory) -> Unit) {
        (itemView as ResizeClickableConstraintLayout).loadImage(story.coverImageUrl, itemView.findViewById<ImageView>(R.id.storyCover))
        itemView.setOnClickListener { select(story) }
        itemView.findViewById<TextView>(R.id.storyTitle).text = story.seriesTitle
        // Video wins over audio when a story has both.
        if (story.video != null) {
            itemView.findViewById<ImageView>(R.id.mediaTag).setImageResource(R.drawable.discover_video_badge)
            itemView.findViewById<ImageView>(R.id.mediaTag).show()
        } else if (story.audio != null) {
            itemView.findViewById<ImageView>(R.id.mediaTag).setImageResource(R.drawable.discover_audio_badge)
            itemView.findViewById<ImageView>(R.id.mediaTag).show()
        } else {
            // Recycled holders keep their old badge unless it is hidden here.
            itemView.findViewById<ImageView>(R.id.mediaTag).hide()
        }
    }
}
