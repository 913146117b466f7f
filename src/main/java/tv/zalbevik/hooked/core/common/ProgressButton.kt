/*
 * Compound view inflated from a layout holding a progress bar that fills over a countdown. start
 * runs a CountDownTimer that updates the bar every 50 ms and calls back when it ends. A click or
 * cancelTimer stops the timer kept in the shared field.
 */
package tv.zalbevik.hooked.core.common

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import tv.zalbevik.hooked.R

class ProgressButton(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    private var timer: CountDownTimer? = null

    init {
        inflate(context, R.layout.progress_button, this)
    }

    fun start(duration: Int, onFinish: () -> Unit) {
        // The duration is multiplied by 1000, so 5 becomes 5000, used both as the bar's max and as
        // the timer length in ms.
        val seconds = (duration * 1000)
        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.max = seconds
        timer = object : CountDownTimer(seconds.toLong(), 50) {
            override fun onTick(millisUntilFinished: Long) {
                // Elapsed time is the total minus the time remaining. For example, 5000 - 3200 =
                // 1800 fills the bar 36%.
                val value = seconds - millisUntilFinished
                findViewById<ProgressBar>(R.id.progress).progress = value.toInt()
                Log.d("ProgressButton", "progress: $value")
            }

            override fun onFinish() {
                onFinish.invoke()
            }
        }.start()
    }

    fun onClick(onClick: () -> Unit) {
        val btn = this.findViewById<ProgressButton>(R.id.nextStoryBtn)
        // The timer is cancelled before the callback, so its onFinish does not also fire after a
        // click.
        btn.setOnClickListener { timer?.cancel(); onClick.invoke() }
    }

    fun cancelTimer() {
        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.progress = 0
        timer?.cancel()
    }
}
