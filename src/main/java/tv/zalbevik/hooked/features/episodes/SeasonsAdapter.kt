/*
 * Supplies SeasonViewHolder rows for a fixed list of season numbers, inflating item_genre for each
 * row and passing the shared click callback through unchanged.
 */
package tv.zalbevik.hooked.features.episodes

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import tv.zalbevik.hooked.R

class SeasonsAdapter(private val seasons: List<Int>,
                     private val selectedIndex: Int,
                     private val selectIndex: (Int) -> Unit) : RecyclerView.Adapter<SeasonViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        return SeasonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_genre,
            parent,
            false))
    }

    override fun getItemCount(): Int = seasons.size

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        val season = seasons[position]
        // selectedIndex is compared with the season value, not the position: with seasons 1 to 3
        // and selectedIndex 2, the row at position 1 is highlighted.
        holder.bind(season, selectedIndex == season, selectIndex)
    }
}
