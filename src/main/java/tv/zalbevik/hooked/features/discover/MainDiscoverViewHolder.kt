/*
 * Base holder for every discover section row. The adapter calls bind with the section and both
 * callbacks, and each subclass decides which of them it uses.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

abstract class MainDiscoverViewHolder(view: View): RecyclerView.ViewHolder(view) {
    abstract fun bind(section: Section, selectStory: (story: NewStory, section: Section, layout: String) -> Unit, openSeeAll: (sectionTitle: String, sectionId: String, layout: String, templateId: String) -> Unit)
}
