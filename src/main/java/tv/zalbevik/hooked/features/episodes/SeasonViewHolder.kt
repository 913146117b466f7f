/*
 * Draws one season row as "Season N": larger, bold and white when selected, and smaller, normal
 * and gray otherwise. On click it reports the season number, not the row position.
 */
package tv.zalbevik.hooked.features.episodes

import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import tv.zalbevik.hooked.R

class SeasonViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

    fun bind(
        season: Int,
        isSelected: Boolean,
        selectGenre: (Int) -> Unit
    ){
        itemView.findViewById<TextView>(R.id.genreTxt).text = "Season $season"

        if(isSelected){
            itemView.findViewById<TextView>(R.id.genreTxt).textSize = 22f

            // Bold is added on top of the current typeface.
            itemView.findViewById<TextView>(R.id.genreTxt).setTypeface(itemView.findViewById<TextView>(R.id.genreTxt).typeface, Typeface.BOLD)

            itemView.findViewById<TextView>(R.id.genreTxt).setTextColor(
                ContextCompat.getColor(itemView.context,
                R.color.white))
        } else{
            itemView.findViewById<TextView>(R.id.genreTxt).textSize = 18f

            // The unselected branch builds a NORMAL variant, so a recycled row that was bold loses
            // its bold.
            itemView.findViewById<TextView>(R.id.genreTxt).setTypeface(Typeface.create(itemView.findViewById<TextView>(R.id.genreTxt).typeface, Typeface.NORMAL))

            itemView.findViewById<TextView>(R.id.genreTxt).setTextColor(
                ContextCompat.getColor(
                itemView.context,
                R.color.hooked_gray))
        }

        // The listener is set again on every bind, so a recycled view reports the season it now
        // shows.
        itemView.findViewById<TextView>(R.id.genreTxt).setOnClickListener {
            selectGenre(season)
        }
    }
}
