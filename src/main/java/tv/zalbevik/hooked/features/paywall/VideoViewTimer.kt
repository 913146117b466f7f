/*
 * Concrete timer that inflates its own layout and looks up the speed-up button and time text
 * lazily, after inflation, for the countdown logic in TimerView.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.common.ResizingButton

class VideoViewTimer(context: Context, attributeSet: AttributeSet) : TimerView(context, attributeSet){

    override val speedUpButton: Button by lazy { findViewById<ResizingButton>(R.id.speedUpButton) }
    override val timeTxt: TextView by lazy {  findViewById<TextView>(R.id.timeTxt) }

    init {
        View.inflate(context, R.layout.view_video_timer, this)
    }

}
