package tv.zalbevik.hooked.features.episodes

import android.content.Context
import android.util.AttributeSet
import tv.zalbevik.hooked.core.common.ResizingButton
import tv.zalbevik.hooked.core.network.NewStory

/**
 * The season picker of the episodes sheet: it names the season shown, holds that season's
 * episodes, and loses its drop-down icon when there is only one season.
 */
class SeasonButton(context: Context, attributeSet: AttributeSet) : ResizingButton(context, attributeSet) {

    var episodes: List<NewStory?> = emptyList()

    fun hideIcon() {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
    }
}
