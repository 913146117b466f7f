/*
 * Holder for sections whose template is OFFSET. The adapter inflates offset_item for it, and bind
 * sets no data or listeners on that view.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class OffsetViewHolder(view: View) : MainDiscoverViewHolder(view) {
    override fun bind(
        section: Section,
        selectStory: (story: NewStory, section: Section, layout: String) -> Unit,
        openSeeAll: (sectionTitle: String, sectionId: String, layout: String, templateId: String) -> Unit
    ) {

    }
}
