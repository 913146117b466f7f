/*
 * Pages through a section's stories as hero cards. instantiateItem inflates item_hero, loads hero
 * art and the logo with Glide, and sets the genre text. It sends taps on either the watch button
 * or the tap zone to watchNow with the section and its layout. The page view itself is the key
 * object, so isViewFromObject compares view with key, and destroyItem removes that same view.
 */
package tv.zalbevik.hooked.features.discover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class HeroPagerAdapter(val section: Section, val watchNow: (story: NewStory, section: Section, layout: String) -> Unit) : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return this.section.stories.size
    }

    override fun instantiateItem(container: ViewGroup, pos: Int): View {
        val story = this.section.stories[pos]
        val view = LayoutInflater.from(container.context).inflate(R.layout.item_hero, container, false)
        val section = this.section
        // A story without hero art falls back to its cover image.
        Glide.with(view).load(story.heroArtUrl ?: story.coverImageUrl).into(view.findViewById<ImageView>(R.id.heroImg))
        Glide.with(view).load(story.logoUrl).into(view.findViewById<ImageView>(R.id.logo))
        // For example, three episodes in genre Drama give "Drama · " followed by the series
        // string, while one episode gives just "Drama". A null genre becomes an empty name.
        view.findViewById<TextView>(R.id.genreTxt).text = when (story.episodeCount > 1) {
            true -> "${story.genre?.name ?: ""} · ${container.context.getString(R.string.discover_series)}"
            else -> story.genre?.name ?: ""
        }

        // Only stories without video change the action text; the others keep the layout's default.
        if (story.video == null) {
            view.findViewById<WatchButton>(R.id.watchBtn).findViewById<TextView>(R.id.actionTxt).text = "Read Now"
        }
        view.findViewById<WatchButton>(R.id.watchBtn).setOnClickListener { this.watchNow(story, section, this.section.layout) }
        view.findViewById<View>(R.id.tapZone).setOnClickListener { this.watchNow(story, section, this.section.layout) }
        // The view must be added to the container before it is returned as the page key.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, pos: Int, view: Any) {
        container.removeView(view as View)
    }
}
