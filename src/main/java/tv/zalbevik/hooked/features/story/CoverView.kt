/*
 * Shows a story's cover: it inflates the cover layout into itself and keeps the title, author,
 * description and arrow views hidden until `setCoverView` fills them from a `Story`, then reveals
 * them together. The media badge, episode label and cover image are set only when the story has
 * that content. The listener setters just forward click handlers to child views, so the host wires
 * navigation and media actions without touching the layout ids.
 */
package tv.zalbevik.hooked.features.story

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.models.Story

class CoverView(context: Context) : ConstraintLayout(context){

    init {
        inflate(context, R.layout.view_cover, this)
        // The info views start hidden so the layout's placeholder text and the arrow are not
        // visible before a story is bound.
        hide(*getInfosViews())
    }

    fun setCoverView(story: Story){
        val title = findViewById<TextView>(R.id.storyTitle)
        title.text = story.seriesTitle
        val author = findViewById<TextView>(R.id.storyAuthor)
        author.text = story.author
        val description = findViewById<TextView>(R.id.storyDescription)
        description.text = story.description
        // Video takes precedence: a story with both video and an audio URL gets only the video
        // badge.
        if(story.isVideoExists){
            show(findViewById<Button>(R.id.mediaTag))
            findViewById<Button>(R.id.mediaTag).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.video_badge_cover), null, null, null)
            findViewById<Button>(R.id.mediaTag).text = "video"
        } else if(story.audioSoundFileUrl != null){
            findViewById<Button>(R.id.mediaTag).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.audio_badge_cover), null, null, null)
            show(findViewById<Button>(R.id.mediaTag))
        }

        // The episode label is underlined so it reads as tappable; `setEpisodeClickListener`
        // attaches its handler.
        if(story.isEpisodical){
            val textView = findViewById<TextView>(R.id.storyEpisode)
            show(textView)
            textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // The format arguments are passed as index then count, so with episodeIndex 2 and
            // episodeCount 5 the string gets 2 and 5 in that order.
            findViewById<TextView>(R.id.storyEpisode).text = context.getString(R.string.episode_of, story.episodeIndex, story.episodeCount)
        }

        // The image is requested only when the URL is non-null and non-empty. Glide is tied to
        // this view's lifecycle, and `DiskCacheStrategy.ALL` caches both the original and the
        // center-cropped result.
        story.url?.let {
            if(it.isNotEmpty()){
                val options = RequestOptions()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)

                Glide.with(this)
                    .load(story.url)
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.storyImage))
            }
        }

        show(*getInfosViews())

    }

    fun setTopIconClickListener(onClickListener: OnClickListener){
        findViewById<ImageButton>(R.id.topIcon).setOnClickListener(onClickListener)
    }

    fun setEpisodeClickListener(onClickListener: OnClickListener){
        findViewById<TextView>(R.id.storyEpisode).setOnClickListener(onClickListener)
    }

    fun setBottomArrowClickListener(onClickListener: OnClickListener){
        findViewById<ImageView>(R.id.arrowBtn).setOnClickListener(onClickListener)
    }

    fun setAudioBadgeClickListener(onClickListener: OnClickListener){
        findViewById<Button>(R.id.mediaTag).setOnClickListener(onClickListener)
    }

    /**
     * Only these four views are toggled as a group; the media badge and episode label are shown
     * separately and only when the story needs them.
     */
    private fun getInfosViews(): Array<View> {
        return arrayOf(findViewById<TextView>(R.id.storyTitle), findViewById<TextView>(R.id.storyAuthor), findViewById<TextView>(R.id.storyDescription), findViewById<ImageView>(R.id.arrowBtn))
    }
}
