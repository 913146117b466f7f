/*
 * Binds one discover section into a row: a new carousel adapter shows its stories, the title text
 * is set, and the see-all button reports the section's title, id, last story id and layout through
 * openSeeAll.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ItemSnapHelper
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class PortraitViewHolder(view: View) : MainDiscoverViewHolder(view) {
    override fun bind(
        section: Section,
        selectStory: (NewStory, Section, String) -> Unit,
        openSeeAll: (String, String, String, String) -> Unit,
    ) {
        with(itemView) {
            // A fresh adapter is built on every bind, so a recycled holder shows only this
            // section's stories.
            findViewById<RecyclerView>(R.id.carousel).adapter = DiscoverCarouselAdapter(
                section,
                section.template,
                selectStory
            )

            // A snap helper is attached only while no fling listener is set, so rebinding a
            // recycled holder does not attach another one.
            if (findViewById<RecyclerView>(R.id.carousel).onFlingListener == null) {
                ItemSnapHelper().attachToRecyclerView(findViewById<RecyclerView>(R.id.carousel))
            }
            findViewById<TextView>(R.id.titleTxt).text = section.title
            findViewById<TextView>(R.id.seeAll).setOnClickListener {
                // last() is read only when tapped, and throws if the section has no stories.
                openSeeAll(
                    section.title,
                    section.sectionId,
                    section.stories.last().id,
                    section.layout
                )
            }
        }
    }
}
