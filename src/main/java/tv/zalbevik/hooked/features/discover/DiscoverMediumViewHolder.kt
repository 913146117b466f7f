/*
 * Binds a story into a medium card showing cover, genre, description and series title. Clicking
 * the card reports the story with its section and the section's layout.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import android.widget.TextView

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class DiscoverMediumViewHolder(view: View) : DiscoverViewHolder(view) {
    override fun bind(section: Section, story: NewStory, select: (NewStory, Section, String) -> Unit) {
        with(itemView as ResizeClickableConstraintLayout) {
            loadImage(story.coverImageUrl, findViewById(R.id.storyCover))
            setOnClickListener { select(story, section, section.layout) }
            // A story with no genre shows empty text rather than the text "null".
            findViewById<TextView>(R.id.storyGenre).text = story.genre?.name ?: ""
            findViewById<TextView>(R.id.storyDescription).text = story.description
            findViewById<TextView>(R.id.logoTitle).text = story.seriesTitle
            // Only stories with more than one episode get the series label, prefixed by a spaced
            // middle dot. A story with an episodeCount of 1 hides the label. Both branches set
            // visibility, so a recycled holder never keeps the previous story's state.
            if (story.episodeCount > 1) {
                findViewById<TextView>(R.id.storyEpisode).show()
                findViewById<TextView>(R.id.storyEpisode).text = "  \u00B7  " + context.getString(R.string.discover_series)
            } else {
                findViewById<TextView>(R.id.storyEpisode).hide()
            }
        }
    }

}
