/*
 * Binds a channel row by setting its title, background and text color from the wrapped channel,
 * and on click passes the whole wrapper to the select callback.
 */
package tv.zalbevik.hooked.features.discover.adapter

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.features.discover.CategoryChannelWrapper

class ChannelViewHolder(itemView: View) : CategoryViewHolder(itemView) {

    override fun bind(category: CategoryChannelWrapper, select: (CategoryChannelWrapper) -> Unit) {
        val channel = category.channel

        // A wrapper without a channel is left unbound, with no text, colors or click listener set.
        channel?.let {
            itemView.findViewById<TextView>(R.id.genreName).setText(it.title)
            itemView.setOnClickListener { select(category) }
            itemView.findViewById<TextView>(R.id.genreName).setBackgroundResource(it.backRes)
            itemView.findViewById<TextView>(R.id.genreName).setTextColor(ContextCompat.getColor(itemView.context, it.fontColor))
        }
    }
}
