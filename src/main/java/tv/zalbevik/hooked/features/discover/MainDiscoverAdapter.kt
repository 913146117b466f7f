/*
 * Shows a list of sections in a RecyclerView. Each section's template viewType picks the holder
 * class and layout, and each holder then gets its section plus both callbacks. getItemViewType
 * supplies the value that onCreateViewHolder switches on, so a section's template decides which
 * view it gets.
 */
package tv.zalbevik.hooked.features.discover

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class MainDiscoverAdapter(
    val sections: List<Section>,
    val selectStory: (story: NewStory, section: Section, layout: String) -> Unit,
    val openSeeAll: (sectionTitle: String, sectionId: String, layout: String, templateId: String) -> Unit
) :
    RecyclerView.Adapter<MainDiscoverViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainDiscoverViewHolder {
        return when(viewType) {
            DiscoverTemplate.OFFSET.viewType -> {
                OffsetViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.offset_item, parent,false))
            }
            DiscoverTemplate.HERO_CAROUSEL.viewType -> {
                HeroViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.hero_carousel, parent,false))
            }
            else -> PortraitViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.portrait_carousel, parent,false))
        }
    }

    override fun onBindViewHolder(
        holder: MainDiscoverViewHolder,
        position: Int
    ) {
        // The position indexes sections directly, so any change to the list has to stay in step
        // with the count getItemCount reports.
        holder.bind(sections[position], selectStory, openSeeAll)
    }

    override fun getItemViewType(position: Int): Int {
        return sections[position].template.viewType
    }

    override fun getItemCount(): Int {
        return sections.size
    }
}
