/*
 * Shows subscription offers and returns the chosen one to the caller as a result rather than
 * buying it here. With the showTimer extra, which defaults to true, it also counts down the wait
 * left on ConfigHelper's timer and closes when it runs out; without it, a caption takes the
 * timer's place. Picking an offer that is not a footer reports the purchase start to three
 * trackers and returns result 21 with the product id under sku, while the restore button returns
 * 20.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.adapters.SubscriptionsAdapter;
import tv.zalbevik.hooked.helpers.AmplitudeHelper;
import tv.zalbevik.hooked.helpers.ConfigHelper;
import tv.zalbevik.hooked.helpers.FacebookHelper;
import tv.zalbevik.hooked.helpers.FirebaseHelper;
import tv.zalbevik.hooked.features.abtests.ABTest;
import tv.zalbevik.hooked.models.Subscription;

public class PayWallActivity extends Activity {

    public ArrayList<Subscription> itemArray;
    public SubscriptionsAdapter listSubscriptionAdapter;
    /**
     * Used both for the countdown text and, without the timer, for the caption.
     */
    public TextView textViewTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_wall);
        Boolean timer = getIntent().getBooleanExtra("showTimer", true);

        TextView timerTopLabel = (TextView) findViewById(R.id.timerOrLabel);
        TextView hooksTopLabel = (TextView) findViewById(R.id.textViewHoots);
        RelativeLayout timerTopLayout = (RelativeLayout) findViewById(R.id.timerOrLayout);
        textViewTimer = (TextView) findViewById(R.id.textViewTimer);

        AmplitudeHelper.initialize(this);
        if (timer) {
            timerTopLabel.setVisibility(View.VISIBLE);
            timerTopLayout.setVisibility(View.VISIBLE);
            hooksTopLabel.setVisibility(View.VISIBLE);
            // Placeholder text shown until the first tick replaces it.
            textViewTimer.setText(getString(R.string.paywall_timer_wait_format, " 30:00"));

            // Time left is the full duration in minutes minus the time since lastTimerViewShowed:
            // 30 minutes with 10 already gone gives 1,800,000 - 600,000 = 1,200,000 ms, shown as
            // 20:00.
            long millisInFuture = ConfigHelper.timerCurrentDuration * 60L * 1000L - (System.currentTimeMillis() - ConfigHelper.lastTimerViewShowed);
            new CountDownTimer(millisInFuture, 1000) {

                public void onTick(long millisUntilFinished) {
                    if (millisUntilFinished > 0) {
                        // Splits the time into zero-padded mm:ss; 65,400 ms gives 65 s, so 01:05.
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
                        textViewTimer.setText(getString(R.string.paywall_timer_wait_format, minutesText + ":" + secondsText));
                    } else {
                        textViewTimer.setText(getString(R.string.paywall_timer_wait_format, " 00:00"));
                    }
                }

                public void onFinish() {
                    // Resets the read-message count only if the screen was not already closing,
                    // then closes it either way.
                    if (!isFinishing()) {
                        ConfigHelper.resetCountReadMessages();
                    }
                    finish();
                }
            }.start();
        } else {
            // The audio caption is used only in that A/B scenario and only for a user without a
            // subscription.
            if (ABTest.isThisTestScenario("AudioStoriesBehindPaywall") && !ConfigHelper.checkIfUserSubscribed()) {
                textViewTimer.setText(getString(R.string.paywall_audio_caption));
            } else {
                textViewTimer.setText(getString(R.string.paywall_medias_caption));
            }
            textViewTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            timerTopLabel.setVisibility(View.GONE);
            timerTopLayout.setVisibility(View.GONE);
            hooksTopLabel.setVisibility(View.GONE);
        }

        // Builds the offer list once per instance.
        if (listSubscriptionAdapter == null) {
            init();
        }
    }

    public void init() {
        itemArray = new ArrayList<>();
        listSubscriptionAdapter = new SubscriptionsAdapter(this, itemArray);
        ListView listSubscription = (ListView) findViewById(R.id.listViewSubscription);
        listSubscription.setAdapter(listSubscriptionAdapter);
        listSubscription.setOnItemClickListener(subscriptionClickListener);

        // get Subscriptions
        ArrayList<Subscription> subscripions;
        subscripions = Subscription.getPayWallSubscriptions(this);

        // save Subscriptions to ArrayList
        for (int i = 0; i < subscripions.size(); i++) {
            // Inserted at the same indexes, so the order from getPayWallSubscriptions is kept.
            itemArray.add(i, subscripions.get(i));
        }

        listSubscriptionAdapter.notifyDataSetChanged();
    }

    public void restoreTransaction(View view) {
        final Intent intent = new Intent();
        // Result code 20 with an empty intent tells the caller the restore button was pressed.
        setResult(20, intent);
        finish();
    }

    public void returnToStory(View view) {
        this.finish();
    }

    public void showHelp(View view) {
        Intent myIntent = new Intent(this, HelpActivity.class);
        myIntent.putExtra("type", "Help");
        this.startActivity(myIntent);
        this.overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change);
    }

    private AdapterView.OnItemClickListener subscriptionClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listSubscriptionAdapter.getCount() >= position) {
                Subscription subscription = listSubscriptionAdapter.getItem(position);
                // Footer rows are not offers, so tapping them does nothing.
                if (!subscription.isFooter()) {
                    AmplitudeHelper.trackSubscribeInitiated();
                    // The cost is reported in USD with quantity "1" to both Facebook and Firebase.
                    FacebookHelper.trackPurchaseInitiate(PayWallActivity.this, subscription.getCost(), "USD",
                            "subscription", subscription.getProductId(), "1");
                    FirebaseHelper.trackPurchaseInitiate(subscription.getCost(), "USD",
                            "subscription", subscription.getProductId(), "1");
                    final Intent intent = new Intent();
                    intent.putExtra("sku", subscription.getProductId());
                    // Result 21 with the sku extra tells the caller which product was chosen.
                    setResult(21, intent);
                    finish();
                }
            }
        }
    };
}
