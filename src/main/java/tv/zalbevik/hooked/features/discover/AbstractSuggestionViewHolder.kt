/*
 * Base view holder for suggestion rows: subclasses draw a SuggestionWrapper and report taps
 * through select.
 */
package tv.zalbevik.hooked.features.discover

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class AbstractSuggestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(suggestion: SuggestionWrapper, select: (SuggestionWrapper) -> Unit)
}
