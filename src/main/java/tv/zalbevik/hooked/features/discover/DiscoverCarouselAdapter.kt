/*
 * Adapter for one discover section's horizontal carousel, showing every story in the given
 * Section. The template picks the card layout and holder class for each row. Each row is a
 * ResizeClickableConstraintLayout that is told to resize its cover card. Binding hands the section
 * and one story to the holder, which calls openStory when the row is tapped.
 */
package tv.zalbevik.hooked.features.discover

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.Section

class DiscoverCarouselAdapter(
        val section: Section,
        val template: DiscoverTemplate,
        val openStory: (NewStory, Section, String) -> Unit
) : RecyclerView.Adapter<DiscoverViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverViewHolder {
        // viewType is ignored because the template is fixed per adapter, so every row gets the
        // same holder type. HORIZONTAL_MEDIUM and HORIZONTAL_SMALL_LANDSCAPE have their own
        // layouts, and any other template falls back to the small item_story card. The cast throws
        // if a layout's root is not a ResizeClickableConstraintLayout.
        return when (template) {
            DiscoverTemplate.HORIZONTAL_MEDIUM -> {
                val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_story_medium, parent, false) as ResizeClickableConstraintLayout
                val cardView = layout.findViewById<CardView>(R.id.cardCover)
                layout.changeViewToResize(cardView)
                DiscoverMediumViewHolder(layout)
            }
            DiscoverTemplate.HORIZONTAL_SMALL_LANDSCAPE -> {
                val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_story_landscape, parent, false) as ResizeClickableConstraintLayout
                val cardView = layout.findViewById<CardView>(R.id.cardCover)
                layout.changeViewToResize(cardView)
                DiscoverLandscapeViewHolder(layout)
            }
            else -> {
                val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_story, parent, false) as ResizeClickableConstraintLayout
                val cardView = layout.findViewById<CardView>(R.id.cardCover)
                layout.changeViewToResize(cardView)
                DiscoverSmallViewHolder(layout)
            }
        }
    }

    /**
     * The count is read straight from section.stories, so if that list changes the adapter must be
     * notified.
     */
    override fun getItemCount(): Int {
        return section.stories.size
    }

    override fun onBindViewHolder(holder: DiscoverViewHolder, position: Int) {
        holder.bind(section, section.stories[position], openStory)
    }
}
