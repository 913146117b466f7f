/*
 * Inflates its own layout into itself on construction and supplies the TimerView base with its
 * button and time label. Each view is looked up by id on every access rather than cached.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizingButton

class ReaderTimerView(context: Context, attributeSet: AttributeSet) :
  TimerView(context, attributeSet) {

  init {
    inflate(context, R.layout.view_reader_timer, this)
  }

  override val speedUpButton: Button
    get() = findViewById<ResizingButton>(R.id.speedUpButton)

  override val timeTxt: TextView
    get() = findViewById(R.id.timeTxt)

}
