/*
 * Supplies the preview feed's rows from a list of stories, with a null entry at index 0 as the
 * header spacer. Each row's view type decides whether the header, a video preview or a text
 * preview layout is inflated. The holder's bind receives the select and watch-later callbacks, so
 * row taps go straight back to whoever built the adapter. Later pages are appended through
 * addData.
 */
package tv.zalbevik.hooked.features.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.network.NewStory

class PreviewFeedAdapter(private val stories: ArrayList<NewStory?>,
                         private val select: (NewStory) -> Unit,
                         private val watchLater: (Int, NewStory, Boolean) -> Unit) :
        RecyclerView.Adapter<PreviewViewHolder>() {

    private val TAG: String = javaClass.simpleName

    init {
        // Stable ids come from getItemId, which hashes the story id, so the header and any null
        // entry get id 0.
        setHasStableIds(true)
        // Null entry at index 0 stands for the header row
        stories.add(0, null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
        val view: View
        return when {
            viewType == PreviewType.TOP.value -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_blank_footer, parent, false)
                // The header spacer is 20% of the list's height, so a 1000px tall list gets a
                // 200px gap above the first story.
                view.layoutParams.height = (parent.height * 0.2).toInt()
                HeaderPreviewViewHolder(view)
            }
            viewType == PreviewType.VIDEO.value -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_video_preview, parent, false)
                VideoPreviewViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_text_preview, parent, false)
                TextPreviewViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
        // Null entries, including the header, are left unbound.
        stories[position]?.let {
            holder.bind(it, select, watchLater)
        }
    }

    override fun getItemCount() = stories.size

    override fun getItemId(position: Int) = stories[position]?.id?.hashCode()?.toLong() ?: 0

    fun getStory(position: Int): NewStory? {
        return stories.getOrNull(position)
    }

    /**
     * New stories go after the header and the existing rows, and a full data change rebinds every
     * visible row.
     */
    fun addData(stories: List<NewStory>) {
        this.stories.addAll(stories)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> PreviewType.TOP
            // A null entry past the header gets type -1, which onCreateViewHolder sends to its
            // else branch and so inflates the text layout.
            stories.getOrNull(position) == null -> return -1
            stories[position]?.isVideoExists ?: false -> PreviewType.VIDEO
            else -> PreviewType.TEXT
        }.value
    }
}
