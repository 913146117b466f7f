/*
 * Binds a story into a landscape card: cover image, title, and a click that reports the story with
 * its section and that section's layout.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import android.widget.TextView

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class DiscoverLandscapeViewHolder(view: View) : DiscoverViewHolder(view) {
    override fun bind(section: Section, story: NewStory, select: (NewStory, Section, String) -> Unit) {
        with(itemView as ResizeClickableConstraintLayout) {
            // A story without a landscape image falls back to its regular cover.
            loadImage(story.landscapeCoverImageUrl ?: story.coverImageUrl, findViewById(R.id.storyCover))
            setOnClickListener { select(story, section, section.layout) }
            findViewById<TextView>(R.id.storyTitle).text = story.seriesTitle
        }
    }
}
