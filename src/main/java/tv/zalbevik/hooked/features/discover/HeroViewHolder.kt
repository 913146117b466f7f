/*
 * Binds a hero carousel section: the pager gets a new HeroPagerAdapter built from the section and
 * the story callback, then the tab strip is linked to that same pager.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class HeroViewHolder(view: View) : MainDiscoverViewHolder(view) {
    override fun bind(
        section: Section,
        selectStory: (story: NewStory, section: Section, layout: String) -> Unit,
        openSeeAll: (sectionTitle: String, sectionId: String, layout: String, templateId: String) -> Unit
    ) {
        itemView.apply {
            findViewById<ViewPager>(R.id.pager).also {
                it.adapter = HeroPagerAdapter(section, selectStory)
            }
            findViewById<TabLayout>(R.id.tab).setPadding(0, 0,0,0)
            // The link is made after the adapter is set, so the tabs are built from the pages the
            // adapter already supplies.
            findViewById<TabLayout>(R.id.tab).setupWithViewPager(findViewById<ViewPager>(R.id.pager))
        }
    }
}
