/*
 * Rating bar whose reported rating rounds progress up to whole stars, assuming five stars share
 * max.
 */
package tv.zalbevik.hooked.core.common

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatRatingBar

import kotlin.math.ceil

class HookedRatingBar(context: Context, attributeSet: AttributeSet) : AppCompatRatingBar(context, attributeSet) {

  /**
   * With max 100 each star is 20 progress, so progress 41 gives 2.05, which is reported as 3.
   */
  override fun getRating(): Float = ceil(progress / getProgressPerStar())

  private fun getProgressPerStar(): Float {

    return max * 1f / 5
  }
}
