/*
 * Sends Segment analytics events through Analytics.with(UiHelper.activity), adding subscription
 * and usage properties drawn from ConfigHelper. The install time is kept as a millisecond
 * timestamp under "appInstaled" in the "hooked" SharedPreferences; it is written once by
 * trackAppInstalled and read back to compute user_days. Renewal tracking works out how many
 * billing periods have passed since ConfigHelper.subscribeDate and persists the running count, so
 * each period is reported only once.
 */
package tv.zalbevik.hooked.helpers;

import android.content.SharedPreferences;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import tv.zalbevik.hooked.models.Subscription;

public class SegmentHelper {

    public static void trackChannelScreenLoaded() {
        Analytics.with(UiHelper.activity).track("ChannelScreenLoaded");
    }

    /**
     * A stored value of 0 means no install time has been recorded yet, so the event fires only on
     * the first call that finds the key unset.
     */
    public static void trackAppInstalled() {
        SharedPreferences sharedPref = UiHelper.configActivity.getSharedPreferences("hooked", 0);
        long appInstaled = sharedPref.getLong("appInstaled", 0);
        if (appInstaled == 0) {
            Analytics.with(UiHelper.activity).track("AppInstalled");
            SharedPreferences.Editor editor = sharedPref.edit();
            // Writing the timestamp stops the event from repeating and gives
            // getCountDaysFromInstallDate its starting point.
            editor.putLong("appInstaled", System.currentTimeMillis());
            editor.apply();
        }
    }

    public static void trackChannelScreenSelected(String channel_name) {
        Analytics.with(UiHelper.activity).track("ChannelScreenSelected", new Properties()
                .putValue("channel_name", channel_name));
    }

    public static void trackStoryLoaded(String story_id) {
        Analytics.with(UiHelper.activity).track("StoryLoaded", new Properties()
                .putValue("story_id", story_id)
                .putValue("subscription_type", getSubscriptionType())
                .putValue("user_days", getCountDaysFromInstallDate()));
    }

    public static void trackStoryStarted(String story_id) {
        Analytics.with(UiHelper.activity).track("StoryStarted", new Properties()
                .putValue("story_id", story_id)
                .putValue("subscription_type", getSubscriptionType()));
    }

    public static void trackStoryCompleted(String story_id) {
        Analytics.with(UiHelper.activity).track("StoryCompleted", new Properties()
                .putValue("story_id", story_id)
                .putValue("subscription_type", getSubscriptionType())
                .putValue("user_days", getCountDaysFromInstallDate()));
    }

    public static void trackSubscribeInitiated() {
        Analytics.with(UiHelper.activity).track("SubscribeInitiated", new Properties()
                .putValue("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
                .putValue("num_stories_read", ConfigHelper.countReadStory)
                .putValue("subscription_type", getSubscriptionType())
                .putValue("user_days", getCountDaysFromInstallDate()));
    }

    public static void trackSubscribeCompleted(double revenue, String currency) {
        Analytics.with(UiHelper.activity).track("SubscribeCompleted", new Properties()
                .putValue("revenue", revenue)
                .putValue("currency", currency)

                .putValue("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
                .putValue("num_stories_read", ConfigHelper.countReadStory)
                .putValue("subscription_type", getSubscriptionType())
                .putValue("user_days", getCountDaysFromInstallDate()));
    }

    /**
     * Sends one event for each renewal that has not yet been reported, numbering them after those
     * already counted. For example, with subscriptionRenewal 2 and two new periods, the labels
     * come from 3 and 4, and the stored count becomes 4.
     */
    public static void trackSubscriptionRenewal() {
        int renewal = getSubscriptionRenewal();
        if (renewal > 0) {
            for (int i = 1; i <= renewal; i++) {
                Subscription subscription = Subscription.getSubscriptionBySku(ConfigHelper.subscription, UiHelper.activity);
                Analytics.with(UiHelper.activity).track("SubscriptionRenewal", new Properties()
                        .putValue("revenue", subscription.getCost())
                        .putValue("currency", "USD")

                        .putValue("renewal_period ", MiscHelper.addOrdinalNumberSuffix(ConfigHelper.subscriptionRenewal + i))
                        .putValue("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
                        .putValue("num_stories_read", ConfigHelper.countReadStory)
                        .putValue("subscription_type", getSubscriptionType())
                        .putValue("user_days", getCountDaysFromInstallDate()));
            }
            // Saving the new total after the loop moves the next renewal date forward, so a later
            // call does not send these events again.
            ConfigHelper.setSubscriptionRenewal(ConfigHelper.subscriptionRenewal + renewal);
        }
    }

    /**
     * The period length is the subscription's period in days times 86400000 ms. The next
     * unreported renewal falls at subscribeDate plus (subscriptionRenewal + 1) periods. For
     * example, with a 30-day period, no recorded renewals and 61 days since subscribing, the
     * renewal date is day 30, and 31 days past it gives ceil(31/30) = 2.
     */
    public static int getSubscriptionRenewal() {
        long subscriptionPeriod = 86400000L * Subscription.getSubscriptionBySku(ConfigHelper.subscription, UiHelper.activity).getPeriod();
        long currentTime =System.currentTimeMillis();
        long currentSubscriptionPeriod = subscriptionPeriod;
        if (ConfigHelper.subscriptionRenewal > 0) {
            currentSubscriptionPeriod += (ConfigHelper.subscriptionRenewal *subscriptionPeriod);
        }
        long subscriptionRenewalDate = (ConfigHelper.subscribeDate + currentSubscriptionPeriod);
        int renewal = 0;
        // The comparison is strict, so a renewal date exactly equal to the current time is not yet
        // counted.
        if (subscriptionRenewalDate < currentTime) {
             // number of renewal periods started since the last tracked renewal date, rounded up
             renewal = (int) Math.ceil((double) (currentTime - subscriptionRenewalDate)/subscriptionPeriod);
        }
        return renewal;
    }

    /**
     * Returns "none" when no subscription SKU is set, so events always carry a non-null type.
     */
    public static String getSubscriptionType(){
        String subscription = "none";
        if (ConfigHelper.subscription != null) {
            subscription = ConfigHelper.subscription;
        }
        return subscription;
    }

    /**
     * Returns 0 when no install time is stored or when the clock reads earlier than the stored
     * time.
     */
    public static long getCountDaysFromInstallDate() {
        SharedPreferences sharedPref = UiHelper.configActivity.getSharedPreferences("hooked", 0);
        long appInstaled = sharedPref.getLong("appInstaled", 0);
        long days =0;
        if(appInstaled > 0) {
           long diff = System.currentTimeMillis() - appInstaled;
             if (diff > 0) {
                 // The integer division already drops the fraction, so Math.round has nothing left
                 // to round. For example, 1.9 days of elapsed time gives 1.
                 days = Math.round(diff / 86400000);
             }
        }
        return days;
    }
}
