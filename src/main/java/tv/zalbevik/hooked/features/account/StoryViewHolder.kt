/*
 * Binds one Story to a list row: it sets the click callback, the title and author, loads the
 * thumbnail with Glide, and then shows a video badge, an audio badge or no badge.
 */
package tv.zalbevik.hooked.features.account

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.models.Story

class StoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(story: Story, select: (story: Story) -> Unit) {
        // set listener on item
        itemView.setOnClickListener { select(story) }
        itemView.findViewById<TextView>(R.id.storyTitle).text = story.seriesTitle
        itemView.findViewById<TextView>(R.id.storyAuthor).text = story.author
        val storyAssetUrl = story.url
        // Falls back to the story's own url when no thumbnail is set, so Glide loads the story
        // asset itself in that case.
        val thumbnail = story.thumbnail ?: storyAssetUrl
        // Crops the image to fill the view, shows the app icon while loading, and caches both the
        // source and the resized image on disk.
        val requestOptions = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.app_icon)
            .diskCacheStrategy(DiskCacheStrategy.ALL)

        Glide.with(itemView.context).load(thumbnail).apply(requestOptions).into(itemView.findViewById<ImageView>(R.id.storyImage))

        // Video takes precedence, so a story that has both video and an audio file shows only the
        // video badge.
        if (story.isVideoExists) {
            itemView.findViewById<TextView>(R.id.mediaBadge).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.mediaBadge).setText("video")
            itemView.findViewById<TextView>(R.id.mediaBadge).setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(itemView.context, R.drawable.video_badge_search),
                null,
                null,
                null)
        } else if (story.audioSoundFileUrl != null) {
            itemView.findViewById<TextView>(R.id.mediaBadge).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.mediaBadge).setText("audio")
            itemView.findViewById<TextView>(R.id.mediaBadge).setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(itemView.context, R.drawable.audio_badge_search),
                null,
                null,
                null)
        } else {
            // Hiding is needed because rows are recycled, and a badge set for an earlier story
            // would otherwise stay visible.
            itemView.findViewById<TextView>(R.id.mediaBadge).visibility = View.GONE
        }
    }
}
