/*
 * Binds a suggestion row by putting the wrapper's name into the name text view. A tap on the row
 * passes that same wrapper to select.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View
import android.widget.TextView
import tv.zalbevik.hooked.R

class SuggestionViewHolder(view: View) : AbstractSuggestionViewHolder(view) {
    override fun bind(suggestion: SuggestionWrapper, select: (SuggestionWrapper) -> Unit) {
        itemView.findViewById<TextView>(R.id.name).text = suggestion.name
        itemView.setOnClickListener {
            select(suggestion)
        }

    }
}
