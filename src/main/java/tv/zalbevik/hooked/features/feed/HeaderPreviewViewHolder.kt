/*
 * A PreviewViewHolder for header rows that ignores its story. Binding and the saved and unsaved
 * updates do nothing, so the row shows its inflated layout unchanged.
 */
package tv.zalbevik.hooked.features.feed

import android.view.View

import tv.zalbevik.hooked.core.network.NewStory

class HeaderPreviewViewHolder(itemView: View): PreviewViewHolder(itemView) {
    override fun bind(
        story: NewStory,
        select: (NewStory) -> Unit,
        later: (Int, NewStory, Boolean) -> Unit
    ) {
    }

    override fun showSaved(story: NewStory, watchLater: (Int, NewStory, Boolean) -> Unit) {
    }

    override fun showUnSaved(story: NewStory, watchLater: (Int, NewStory, Boolean) -> Unit) {
    }

}
