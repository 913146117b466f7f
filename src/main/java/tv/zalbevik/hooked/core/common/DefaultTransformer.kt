/*
 * Page transformer that fades each page with its distance from center and cancels the ViewPager's
 * horizontal slide, so pages move vertically.
 */
package tv.zalbevik.hooked.core.common

import android.view.View

import androidx.viewpager.widget.ViewPager

class DefaultTransformer : ViewPager.PageTransformer {

  override fun transformPage(view: View, position: Float) {

    view.alpha = when {

      // Alpha falls linearly to 0 at one page away, e.g. position 0.25 gives 0.75; pages farther
      // out are fully transparent.
      0f <= position && position <= 1f -> 1 - position

      -1f < position && position < 0f -> position + 1

      else -> 0f

    }

    view.translationX = view.width * -position

    view.translationY = position * view.height

  }
}
