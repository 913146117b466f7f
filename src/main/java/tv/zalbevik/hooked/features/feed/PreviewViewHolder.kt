/*
 * Base for feed preview rows: a RecyclerView holder with a paused flag that subclasses bind to a
 * story. Each subclass gets callbacks for selecting the story and for toggling watch-later, which
 * receive a position, the story and a saved flag.
 */
package tv.zalbevik.hooked.features.feed

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.core.network.NewStory

abstract class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var isPaused = false

    abstract fun bind(
        story: NewStory,
        select: (story: NewStory) -> Unit,
        watchLater: (position: Int, story: NewStory, saved: Boolean) -> Unit
    )

    abstract fun showSaved(story: NewStory, watchLater: (position: Int, story: NewStory, saved: Boolean) -> Unit)

    abstract fun showUnSaved(story: NewStory, watchLater: (position: Int, story: NewStory, saved: Boolean) -> Unit)
}
