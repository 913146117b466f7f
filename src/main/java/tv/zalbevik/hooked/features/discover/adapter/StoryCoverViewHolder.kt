/*
 * Fills one cell of the staggered discover grid from a story. Stories of type 1 get a sized cell,
 * a cover image loaded through Glide, a title, an author and a media tag, and any other type
 * becomes a small full-span cell. The click listener is set last for both kinds, so every cell
 * calls select with its story.
 */
package tv.zalbevik.hooked.features.discover.adapter

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.helpers.ImageHelper
import tv.zalbevik.hooked.models.Story

class StoryCoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(story: Story, select: (Story) -> Unit) {

        // Letter spacing needs API 21, so older devices widen the author text with horizontal
        // scaling instead.
        if (Build.VERSION.SDK_INT >= 21) {
            itemView.findViewById<TextView>(R.id.discoverCoverAuthor).letterSpacing = 0.1f
        } else {
            itemView.findViewById<TextView>(R.id.discoverCoverAuthor).textScaleX = 1.2f
        }
        if(story.type == 1) {
            // Height depends on the adapter position, which gives the staggered look, and width is
            // the shared grid column width.
            val adjustHeight = ImageHelper.getStageredHeight(itemView.context, adapterPosition)
            val adjustWidth = ImageHelper.getImageGridWidth(itemView.context)

            itemView.layoutParams.height = adjustHeight
            itemView.layoutParams.width = adjustWidth

            // The image is decoded at the cell's width and height, and Glide caches both the
            // original and the transformed image on disk.
            val options = RequestOptions()
                    .placeholder(R.drawable.loading_spinner)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override( ImageHelper.getImageGridWidth(itemView.context), adjustHeight)

            val coverImgUrl = story.url

            Glide.with(itemView.context)
                    .load(coverImgUrl)
                    .apply(options)
                    .into(itemView.findViewById<RoundedImageView>(R.id.discoverCoverImg))

            itemView.findViewById<TextView>(R.id.discoverCoverTitle).text = story.seriesTitle
            itemView.findViewById<TextView>(R.id.discoverCoverAuthor).text = story.author
            // Video wins over audio: a story with both is tagged video, and a story with neither
            // has the tag hidden.
            if(story.isVideoExists) {
                show(itemView.findViewById<TextView>(R.id.mediaTag))
                itemView.findViewById<TextView>(R.id.mediaTag).text = "video"
            }
            else if(story.audioSoundFileUrl != null) {
                itemView.findViewById<TextView>(R.id.mediaTag).text = "audio"
                show(itemView.findViewById<TextView>(R.id.mediaTag))
            }
            else
            {
                hide(itemView.findViewById<TextView>(R.id.mediaTag))
            }
        }
        else
        {
            // Items that are not covers span all columns and get fixed sides of 90 pixels,
            // replacing the params from the layout.
            val paramRatio = StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            paramRatio.isFullSpan = true
            paramRatio.height = 90
            paramRatio.width = 90
            itemView.layoutParams = paramRatio
        }
        itemView.setOnClickListener { select(story) }
    }
}
