/*
 * Abstract countdown layout whose subclasses supply the speed-up button and time text. setTimer
 * shows the full time at once, then a one-second timer refreshes it through the overridable
 * updateTime and calls onFinished at zero. The timer is cancelled on restart and on detach.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.helpers.MiscHelper

abstract class TimerView(context: Context, attributeSet: AttributeSet): ConstraintLayout(context, attributeSet) {

    abstract val speedUpButton: Button
    abstract val timeTxt: TextView
    private var timer: CountDownTimer? = null

    fun setSpeedUpTimeListener(speedUp: () -> Unit) {
        speedUpButton.setOnClickListener {
            speedUp()
        }
    }

    fun setTimer(time: Long, onFinished: () -> Unit) {
        // Filled here so the text is already set before any tick arrives.
        timeTxt.text = resources.getString(R.string.paywall_timer_wait_format,
        MiscHelper.getFormatTime(time, ":"))
        launchTimer(time) {
            onFinished()
        }
    }

    private fun launchTimer(time: Long, onFinished: () -> Unit) {
        // Cancelling first keeps a repeated setTimer from leaving two timers updating the same
        // text.
        stopTimer()
        timer = object : CountDownTimer(time, 1000) {
            override fun onFinish() {
                onFinished()
            }

            override fun onTick(p0: Long) {
                updateTime(p0)
            }
        }.start()
    }

    open fun updateTime(time: Long) {
        timeTxt.text = resources.getString(R.string.paywall_timer_wait_format,
            MiscHelper.getFormatTime(time, ":"))
    }

    private fun stopTimer() {
        timer?.cancel()
    }

    override fun onDetachedFromWindow() {
        // Stops ticks and onFinished from firing after the view has left the window.
        stopTimer()
        super.onDetachedFromWindow()
    }
}
