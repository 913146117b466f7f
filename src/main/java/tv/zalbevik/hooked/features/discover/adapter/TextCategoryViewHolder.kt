/*
 * Binds text-only category rows. Privacy, help and debug settings get fixed labels, other types
 * keep the layout's text, and every row gets white text and a click that passes the wrapper to
 * select.
 */
package tv.zalbevik.hooked.features.discover.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.features.discover.Category
import tv.zalbevik.hooked.features.discover.CategoryChannelWrapper

class TextCategoryViewHolder(itemView: View) : CategoryViewHolder(itemView) {

    override fun bind(category: CategoryChannelWrapper, select: (CategoryChannelWrapper) -> Unit) {

        when(category.type) {
            Category.PRIVACY -> itemView.findViewById<TextView>(R.id.genreName).setText(R.string.genre_privacy)
            Category.HELP -> itemView.findViewById<TextView>(R.id.genreName).setText(R.string.genre_help)
            Category.DEBUG_SETTINGS -> itemView.findViewById<TextView>(R.id.genreName).setText("AB Test")
            else -> {}
        }
        // With ?. the color step is skipped when the layout lacks a genreName view.
        itemView.findViewById<TextView>(R.id.genreName)?.setTextColor(Color.parseColor("#FFFFFF")) // white font

        itemView.setOnClickListener { select(category) }
    }
}
