/*
 * Renders one genre label in the picker, large, bold and white when selected, smaller, normal
 * weight and gray otherwise, and forwards taps to a callback.
 */
package tv.zalbevik.hooked.features.feed

import android.graphics.Typeface
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_genre.view.*

import tv.zalbevik.hooked.R

class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(genre: Genre, isSelected: Boolean, selectGenre: (Genre) -> Unit) {
        itemView.apply {
            genreTxt.text = resources.getText(genre.title)

            // Both branches set size, weight and color because holders are recycled; otherwise a
            // reused row would keep the selected look.
            if (isSelected) {
                genreTxt.textSize = 22F
                genreTxt.setTypeface(genreTxt.typeface, Typeface.BOLD)
                genreTxt.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else {
                genreTxt.textSize = 18F
                genreTxt.setTypeface(Typeface.create(genreTxt.typeface, Typeface.NORMAL))
                genreTxt.setTextColor(ContextCompat.getColor(context, R.color.hooked_gray))
            }

            // Replaced on every bind, so a recycled row reports its current genre.
            genreTxt.setOnClickListener { selectGenre(genre) }
        }
    }
}
