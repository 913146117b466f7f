/*
 * Shared base for discover row holders, so one adapter can bind any of them with a section, a
 * story and a select callback.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

abstract class DiscoverViewHolder(view: View): RecyclerView.ViewHolder(view) {
    abstract fun bind(section: Section, story: NewStory, select: (story: NewStory, section: Section, layout: String) -> Unit)
}
