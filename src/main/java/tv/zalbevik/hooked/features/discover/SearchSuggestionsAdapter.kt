/*
 * Shows a flat list of suggestions in which some entries are headings. Each position's isTitle
 * flag picks a view type, that type picks the layout and holder class, and every bound holder
 * receives the shared select callback.
 */
package tv.zalbevik.hooked.features.discover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R

class SearchSuggestionsAdapter(
    val suggestions: List<SuggestionWrapper>,
    val select: (SuggestionWrapper) -> Unit
) :
    RecyclerView.Adapter<AbstractSuggestionViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractSuggestionViewHolder = if (viewType == 0) {
        TitleViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_suggestion_title, parent, false
            )
        )
    } else {
        SuggestionViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_suggestion, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: AbstractSuggestionViewHolder, position: Int) {
        // The item and callback are passed on each bind because a recycled holder may have shown
        // another position.
        holder.bind(suggestions[position], select)
    }

    override fun getItemCount(): Int = suggestions.size

    /**
     * Type 0 marks a title entry and type 1 a normal suggestion; onCreateViewHolder inflates the
     * title layout only for 0.
     */
    override fun getItemViewType(position: Int): Int =
        if (!suggestions[position].isTitle) 1 else 0
}
