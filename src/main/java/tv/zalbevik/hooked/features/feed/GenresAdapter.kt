/*
 * Feeds the picker's RecyclerView one item_genre row per genre, marking only the row equal to the
 * selected genre passed in.
 */
package tv.zalbevik.hooked.features.feed

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import tv.zalbevik.hooked.R

class GenresAdapter(
    private val genres: List<Genre>,
    private val selectedGenre: Genre,
    private val selectGenre: (Genre) -> Unit

) : RecyclerView.Adapter<GenreViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_genre, parent, false)
        return GenreViewHolder(view)
    }

    override fun getItemCount() = genres.size

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        val genre = genres[position]
        // The selection is fixed at construction; GenresFragment builds a new adapter each time
        // its view is created.
        holder.bind(genre, selectedGenre == genre, selectGenre)
    }
}
