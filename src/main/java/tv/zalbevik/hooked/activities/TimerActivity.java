/*
 * Shows a full-screen countdown of the wait left on ConfigHelper's timer; when it ends it resets
 * the read-message count and closes, and the speed-up button closes it early with result 201.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.helpers.ConfigHelper;

public class TimerActivity extends Activity {

    public TextView textViewTimer;

    /**
     * Kept so onDestroy can cancel it; otherwise ticks would keep updating a destroyed screen and
     * onFinish could still reset the count.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        textViewTimer = (TextView) findViewById(R.id.textViewTimer);

        // Same remaining-time rule as the paywall; a result at or below zero ends the countdown at
        // once through onFinish.
        long millisInFuture = ConfigHelper.timerCurrentDuration * 60L * 1000L - (System.currentTimeMillis() - ConfigHelper.lastTimerViewShowed);
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {

            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished > 0) {
                    long seconds = millisUntilFinished / 1000;
                    long minutes = seconds / 60;
                    seconds = seconds % 60;

                    String secondsText = "";
                    String minutesText = "";
                    if (seconds <= 9) {
                        secondsText = "0" + seconds;
                    } else {
                        secondsText = "" + seconds;
                    }
                    if (minutes <= 9) {
                        minutesText = "0" + minutes;
                    } else {
                        minutesText = "" + minutes;
                    }
                    textViewTimer.setText(minutesText + ":" + secondsText);
                } else {
                    textViewTimer.setText("00:00");
                }
            }

            public void onFinish() {
                if (!isFinishing()) {
                    ConfigHelper.resetCountReadMessages();
                }
                finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    public void speedUpOnClick(View view) {
        final Intent intent = new Intent();
        // Result code 201 tells the caller the speed-up button was pressed.
        setResult(201, intent);
        finish();
    }

    public void returnToStory(View view) {
        this.finish();
    }
}
