/*
 * Fills the end-of-story footer with credits for the finished story, a share action and a next-up
 * panel for the following story. bind sets the credits and the share click, then hands off to
 * setNextUp. setNextUp switches to the next-up panel, sets letter spacing by platform version,
 * fills the title, author and episode line, loads the cover with Glide and routes taps to the
 * listener. Every click goes through a nullable listener, so with no listener the taps do nothing.
 */
package tv.zalbevik.hooked.features.story.reader.adapter

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solbemex.storystylesheet.StoryStylesheet

import kotlinx.android.synthetic.main.item_story_end.view.*

import org.koin.core.component.KoinComponent

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.invisible
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory

class StoryEndViewHolder(itemView: View) : ReaderViewHolder(itemView), KoinComponent {
    fun bind(story: NewStory,
             nextStory: NewStory,
             readerItemListener: ReaderItemListener?,
             isFromDiscover: Boolean,
             stylesheet: StoryStylesheet) {
        with(itemView) {
            footerName.text = context.getString(R.string.story_writtenBy, story.seriesTitle)
            footerName.setTextColor(stylesheet.endMatterTitleTextColor)
            footerAuthor.text = story.author.fullName
            footerAuthor.setTextColor(stylesheet.endMatterAuthorTextColor)
            // The OR keeps the existing paint flags and only adds underlining.
            footerAuthor.paintFlags = footerAuthor.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            shareBtn.setOnClickListener { readerItemListener?.showShare() }

            setNextUp(nextStory, readerItemListener, context, isFromDiscover)
        }
    }

    fun setNextUp(nextStory: NewStory,
                  readerItemListener: ReaderItemListener?,
                  context: Context,
                  isFromDiscover: Boolean) {
        with(itemView) {
            // The genre panel is hidden and the next-up panel shown on every call, so the footer
            // always ends up in the next-up state.
            genreNextUpView.hide()
            nextUpView.show()
            // letterSpacing and translationZ need API 21, so older versions widen text with
            // textScaleX and raise the label with bringToFront instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // adjust fonts
                nextStoryAuthor.letterSpacing = 0.1f
                textNextUp.translationZ = 20f
                textNextUp.letterSpacing = 0.2f
            } else {
                nextStoryAuthor.textScaleX = 1.2f
                textNextUp.textScaleX = 1.2f
                textNextUp.bringToFront()
            }

            nextStoryName.text = nextStory.seriesTitle
            nextStoryAuthor.text = nextStory.author.fullName
            // Check if this is an episodic story:
            if (nextStory.isEpisodical) {
                // For example, episodeIndex 2 and episodeCount 5 fill the two arguments of
                // episode_of, and non-episodic stories make the line invisible.
                nextStoryEpisode.text = context.getString(R.string.episode_of,
                        nextStory.episodeIndex, nextStory.episodeCount)
                nextStoryEpisode.show()
            } else {
                nextStoryEpisode.invisible()
            }
            // DiskCacheStrategy.ALL keeps both the downloaded and the decoded cover on disk.
            val requestOptions: RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            Glide.with(context)
                    .load(nextStory.coverImageUrl)
                    .apply(requestOptions)
                    .into(nextStoryImage)
            // The whole footer row and the arrow both open the next story.
            setOnClickListener { readerItemListener?.goToNextStory(nextStory) }
            arrowNextStory.setOnClickListener { readerItemListener?.goToNextStory(nextStory) }
        }
    }
}
