/*
 * Header overlay for the reader that shows series title, author and, for episodical or
 * multi-season stories, an underlined episode link. It fades in over 150 ms in showFrame and fades
 * out then hides in hideFrame. Close and episode clicks go to callbacks that MVIReaderView
 * registers. When a stored InsightTest preference exists and no story has been read yet, showFrame
 * hides the close button until showCloseBtn brings it back.
 */
package tv.zalbevik.hooked.features.story.reader

import android.animation.Animator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solbemex.storystylesheet.StoryStylesheet

import kotlinx.android.synthetic.main.view_reader_frame.view.*

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.isVisible
import tv.zalbevik.hooked.core.common.setFontToView
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.helpers.ConfigHelper

class ReaderFrameView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet), KoinComponent {

    /**
     * Injected by Koin on first access; read only by isFreeFromInsightTest.
     */
    private val sharedPreferences: SharedPreferences by inject()

    init {
        inflate(context, R.layout.view_reader_frame, this)

        // A clickable title area consumes taps on it instead of letting them pass to views
        // beneath.
        titleLayout.isClickable = true
    }

    fun showFrame(story: NewStory, stylesheet: StoryStylesheet) {
        // Setup runs only while the frame is not visible, so calling showFrame on a shown frame
        // changes nothing.
        if (!isVisible()) {
            if (isFreeFromInsightTest())
                closeBtn.hide()

            titleTxt.setTextSize(stylesheet.coverTileSize)
            titleTxt.setFontToView(stylesheet.coverTitleFont)

            authorTxt.setTextSize(stylesheet.coverAuthorSize)
            authorTxt.setFontToView(stylesheet.coverAuthorFont)

            titleTxt.text = story.seriesTitle
            authorTxt.text = story.author.fullName

            // Alpha is set to 0 before the fade and show() runs in onAnimationStart, so the frame
            // becomes visible already transparent and fades up to opaque.
            alpha = 0f
            this.animate().alpha(1f).setDuration(150)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                        show()
                    }

                    override fun onAnimationEnd(animation: Animator?) {

                    }

                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }
                })

            // The episode row appears for episodical stories or any with more than one season,
            // showing episodeIndex of episodeCount in the episode_of string.
            if (story.isEpisodical || story.seasonCount > 1) {
                episodesLayout.show()
                episodeTxt.paintFlags = episodeTxt.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                episodeTxt.text = context.getString(
                    R.string.episode_of, story.episodeIndex,
                    story.episodeCount
                )
            }
        }
    }

    fun hideFrame() {
        // Fades to transparent and hides only in onAnimationEnd; showFrame resets alpha to 0
        // before fading back in.
        this.animate().alpha(0f).setDuration(150).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                hide()
            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

        })
    }

    fun setOnCloseListener(click: () -> (Unit)) {
        closeBtn.setOnClickListener {
            click.invoke()
        }
    }

    fun setOnEpisodeListener(click: () -> (Unit)) {
        episodeTxt.setOnClickListener {
            click.invoke()
        }
    }

    fun showCloseBtn(){
        closeBtn.show()
    }

    /**
     * True only when the InsightTest preference holds any string and ConfigHelper reports no
     * stories read yet.
     */
    private fun isFreeFromInsightTest(): Boolean {
        val isManuallySubscribedForInsightTest: String? = sharedPreferences.getString("InsightTest", null)
        return isManuallySubscribedForInsightTest != null && ConfigHelper.countReadStory == 0L
    }
}
