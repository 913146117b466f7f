/*
 * Binds one story into a small discover card. It loads the cover through the card's resizable root
 * layout and sends clicks to the caller's select callback with the story, its section and that
 * section's layout. It also sets the series title and shows a video or audio badge when the story
 * has one.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class DiscoverSmallViewHolder(view: View) : DiscoverViewHolder(view) {
    override fun bind(section: Section, story: NewStory, select: (story: NewStory, section: Section, layout: String) -> Unit) {
        (itemView as ResizeClickableConstraintLayout).loadImage(story.coverImageUrl, itemView.findViewById<ImageView>(R.id.storyCover))
        itemView.setOnClickListener { select(story, section, section.layout) }
        itemView.findViewById<TextView>(R.id.storyTitle).text = story.seriesTitle

        // Video is checked first, so a story with both video and audio gets the video badge.
        if (story.video != null) {
            itemView.findViewById<ImageView>(R.id.mediaTag).setImageResource(R.drawable.discover_video_badge)
            itemView.findViewById<ImageView>(R.id.mediaTag).show()
        } else if (story.audio != null) {
            itemView.findViewById<ImageView>(R.id.mediaTag).setImageResource(R.drawable.discover_audio_badge)
            itemView.findViewById<ImageView>(R.id.mediaTag).show()
        } else {
            // The badge must be hidden explicitly because RecyclerView reuses holders, and a card
            // that showed a badge for an earlier story would keep it.
            itemView.findViewById<ImageView>(R.id.mediaTag).hide()
        }
    }
}
