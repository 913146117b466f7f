package tv.zalbevik.hooked.features.discover

import android.content.Context
import android.util.AttributeSet
import tv.zalbevik.hooked.core.common.ResizeClickableConstraintLayout

/**
 * The hero's call to action: a label (actionTxt) that shrinks while pressed.
 */
class WatchButton(context: Context, attributeSet: AttributeSet) : ResizeClickableConstraintLayout(context, attributeSet)
