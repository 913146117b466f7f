/*
 * Binds a title row by showing the wrapper's name in the title text view. This bind ignores select
 * and sets no click listener.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import android.widget.TextView
import tv.zalbevik.hooked.R

class TitleViewHolder(view: View) : AbstractSuggestionViewHolder(view) {
    override fun bind(suggestion: SuggestionWrapper, select: (SuggestionWrapper) -> Unit) {
        itemView.findViewById<TextView>(R.id.title).text = suggestion.name
    }
}
