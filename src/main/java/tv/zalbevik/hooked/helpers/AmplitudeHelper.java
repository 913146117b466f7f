/*
 * Sends analytics events and user properties to Amplitude, most events carrying the subscription
 * type, A/B test flags and the stored mood choice. initialize sets up the shared Amplitude
 * instance and should run first; most track methods then read UiHelper.configActivity, so it must
 * be set before they are called. Install and daily launch events are deduplicated through the
 * appInstaled and AppLaunched keys in the hooked preferences, and the stored install time also
 * feeds the user_days property. Renewals are counted from ConfigHelper's subscribe date and stored
 * renewal count, and each newly elapsed period is logged once as an event plus a revenue record.
 */
package tv.zalbevik.hooked.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.amplitude.api.Revenue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalbevik.hooked.features.abtests.ABTest;
import tv.zalbevik.hooked.models.StoryLog;
import tv.zalbevik.hooked.models.Subscription;

public class AmplitudeHelper {

    /**
     * Initializes the client with foreground tracking, then sets user properties: four A/B test
     * flags and, when one is stored, the mood choice. The flags are read once, at the moment this
     * runs.
     */
    public static void initialize(Activity activity) {
        Amplitude.getInstance()
                .initialize(activity, "YOUR_AMPLITUDE_API_KEY")
                .enableForegroundTracking(activity.getApplication());
        // AudioStoriesBehindPaywall is sent only here as a user property; the event methods below
        // attach just the other three flags.
        Identify identify = new Identify()
                .set("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"))
                .set("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"))
                .set("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"))
                .set("AudioStoriesBehindPaywall", ABTest.isThisTestScenario("AudioStoriesBehindPaywall"));
        // User Properties
        String user = ConfigHelper.getUserGenreChoice(activity);
        if (user !=null) {
            identify.set("ftux_mood_choice", user);
        }
        Amplitude.getInstance().identify(identify);
    }


    public static void trackAppInstalled() {

        // Install and launch markers live in the hooked preferences file, read through
        // UiHelper.configActivity, which must already be set.
        SharedPreferences pref = UiHelper.configActivity.getSharedPreferences("hooked", Context.MODE_PRIVATE);
        long lastInstall = pref.getLong("appInstaled", 0);

        // A zero value, including an absent key, means AppInstalled has never been sent on this
        // install.
        if (lastInstall == 0) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            // A JSONException is swallowed, so the event is still logged with whatever properties
            // were added before it; the same holds for every event below.
            try {
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }

            Amplitude.getInstance().logEvent("AppInstalled", eventProperties);

            SharedPreferences.Editor editor = pref.edit();
            // Storing the current time both blocks any repeat of this event and gives
            // getCountDaysFromInstallDate its starting point.
            editor.putLong("appInstaled", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Logs AppLaunched at most once per calendar day in the device's time zone. The date is
     * formatted as yyyyMMdd and parsed as an int, which grows with each new day, so a plain
     * less-than against the stored value detects a new day; a missing value reads as 0 and always
     * fires.
     */
    public static void trackAppLaunched() {
        final Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        int currentDate = Integer.parseInt(sdf.format(calendar.getTime()));

        SharedPreferences pref = UiHelper.configActivity.getSharedPreferences("hooked", Context.MODE_PRIVATE);
        int lastLaunch = pref.getInt("AppLaunched", 0);

        // If the device clock moves back, currentDate falls below the stored value and nothing is
        // logged until that stored day is passed again.
        if (lastLaunch < currentDate) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }

            Amplitude.getInstance().logEvent("AppLaunched", eventProperties);

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("AppLaunched", currentDate);
            editor.apply();
        }
    }

    /**
     * Logs only when MiscHelper.toLogOrNotToLog() returns true, with the story id, subscription
     * type, three A/B flags, audio state and mood choice.
     */
    public static void trackStoryStarted(String story_id, boolean sound_on) {
        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("story_id", story_id);
                eventProperties.put("subscription_type", getSubscriptionType());
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                eventProperties.put("audio_on", sound_on);
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("StoryStarted", eventProperties);
        }
    }

    /**
     * Same properties as trackStoryStarted plus user_days, the whole days since the stored install
     * time.
     */
    public static void trackStoryCompleted(String story_id, boolean sound_on) {
        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("story_id", story_id);
                eventProperties.put("subscription_type", getSubscriptionType());
                eventProperties.put("user_days", getCountDaysFromInstallDate());
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                eventProperties.put("audio_on", sound_on);
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("StoryCompleted", eventProperties);
        }
    }

    /**
     * Not gated by toLogOrNotToLog, so every call logs; the free-story and read counts are taken
     * from ConfigHelper's static fields as they stand at this moment.
     */
    public static void trackSubscribeInitiated() {
        // Event Properties
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount);
            eventProperties.put("num_stories_read", ConfigHelper.countReadStory);
            eventProperties.put("subscription_type", getSubscriptionType());
            eventProperties.put("user_days", getCountDaysFromInstallDate());
            eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
            eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
            eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
            String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
            if (user !=null) {
                eventProperties.put("ftux_mood_choice", user);
            }
        } catch (JSONException exception) {
        }
        Amplitude.getInstance().logEvent("SubscribeInitiated", eventProperties);
    }

    /**
     * Logs the purchase twice: as a SubscribeCompleted event with amount and currency, and as a
     * Revenue record of quantity 1 whose product id is the subscription type, or none when no
     * subscription is set.
     */
    public static void trackSubscribeCompleted(double amount, String currancy) {
        // Event Properties
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("revenue", amount);
            eventProperties.put("currency", currancy);
            eventProperties.put("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount);
            eventProperties.put("num_stories_read", ConfigHelper.countReadStory);
            eventProperties.put("subscription_type", getSubscriptionType());
            eventProperties.put("user_days", getCountDaysFromInstallDate());
            eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
            eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
            eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
            String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
            if (user !=null) {
                eventProperties.put("ftux_mood_choice", user);
            }
        } catch (JSONException exception) {
        }
        Amplitude.getInstance().logEvent("SubscribeCompleted", eventProperties);

        Revenue revenue = new Revenue()
                .setProductId(getSubscriptionType())
                .setPrice(amount).setQuantity(1);
        Amplitude.getInstance().logRevenueV2(revenue);
    }

    /**
     * Logs one SubscriptionRenewal event and one revenue record for each period elapsed since the
     * last counted renewal, then adds those periods to the stored count. With 2 renewals already
     * stored and 2 new periods, renewal_period is built from 3 and then 4, and the stored count
     * becomes 4.
     */
    public static void trackSubscriptionRenewal(Context context) {
        int countSubscribePeriods = getSubscriptionRenewal(context);
        if (countSubscribePeriods > 0) {
            for (int a=1; a <= countSubscribePeriods; a++) {
                // The subscription is looked up again on each pass; its cost is the revenue for
                // every period, reported in USD.
                Subscription subscription = Subscription.getSubscriptionBySku(ConfigHelper.subscription, context);
                // Event Properties
                JSONObject eventProperties = new JSONObject();
                try {
                    eventProperties.put("revenue", subscription.getCost());
                    eventProperties.put("currency", "USD");
                    eventProperties.put("renewal_period", MiscHelper.addOrdinalNumberSuffix(ConfigHelper.subscriptionRenewal + a));
                    eventProperties.put("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount);
                    eventProperties.put("num_stories_read", ConfigHelper.countReadStory);
                    eventProperties.put("subscription_type", getSubscriptionType());
                    eventProperties.put("user_days", getCountDaysFromInstallDate());
                    eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                    eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                    eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                    String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                    if (user !=null) {
                        eventProperties.put("ftux_mood_choice", user);
                    }
                } catch (JSONException exception) {
                }
                Amplitude.getInstance().logEvent("SubscriptionRenewal", eventProperties);

                Revenue revenue = new Revenue()
                        .setProductId(getSubscriptionType())
                        .setPrice(subscription.getCost()).setQuantity(1);
                Amplitude.getInstance().logRevenueV2(revenue);

            }
            // Writing the new total is what keeps these periods from being logged again on the
            // next call; it runs only when at least one period was found.
            ConfigHelper.setSubscriptionRenewal(countSubscribePeriods + ConfigHelper.subscriptionRenewal);
        }
    }

    /**
     * Login events are gated by toLogOrNotToLog and carry the given source with the three A/B
     * flags and the mood choice.
     */
    public static void trackLoginInitiated(String source) {
        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("source", source);
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("LoginInitiated", eventProperties);
        }
    }

    /**
     * The mood choice is held in u because user is already the parameter name and is sent as
     * given.
     */
    public static void trackSignupCompleted(String user) {
        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("user", user);
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String u = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (u !=null) {
                    eventProperties.put("ftux_mood_choice", u);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("SignupCompleted", eventProperties);
        }
    }

    /**
     * Same properties as trackSignupCompleted, under the LoginCompleted event.
     */
    public static void trackLoginCompleted(String user) {
        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("user", user);
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String u = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (u !=null) {
                    eventProperties.put("ftux_mood_choice", u);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("LoginCompleted", eventProperties);
        }

    }

    /**
     * Same properties as trackLoginInitiated, under the LoginCanceled event.
     */
    public static void trackLoginCanceled(String source) {
        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("source", source);
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("LoginCanceled", eventProperties);
        }

    }

    /**
     * Adds the error text to the login properties; a null error or source leaves that key out,
     * since JSONObject.put with a null value removes the key.
     */
    public static void trackLoginFailed(String error, String source) {
        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("source", source);
                eventProperties.put("error", error);
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("LoginFailed", eventProperties);
        }

    }

    /**
     * The audio start, pause and stop methods send the same properties and differ only in the
     * event name; each fires on every call that passes the logging gate.
     */
    public static void trackAudioStoryStarted(String story_id) {

        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("story_id", story_id);
                eventProperties.put("subscription_type", getSubscriptionType());
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("AudioStoryStarted", eventProperties);
        }
    }

    public static void trackAudioStoryPaused(String story_id) {

        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("story_id", story_id);
                eventProperties.put("subscription_type", getSubscriptionType());
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("AudioStoryPaused", eventProperties);
        }
    }

    public static void trackAudioStoryStopped(String story_id) {

        if (MiscHelper.toLogOrNotToLog()) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("story_id", story_id);
                eventProperties.put("subscription_type", getSubscriptionType());
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("AudioStoryStopped", eventProperties);
        }
    }

    /**
     * Logs AudioStoryPlayed at most once per story: StoryLog records the story after the event,
     * and later calls skip it once checkIsAudioPlayed reports it as played.
     */
    public static void trackAudioStoryPlayed(String story_id) {

        if (MiscHelper.toLogOrNotToLog() && !StoryLog.checkIsAudioPlayed(story_id)) {
            // Event Properties
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("story_id", story_id);
                eventProperties.put("subscription_type", getSubscriptionType());
                eventProperties.put("UseMonthlyOnlySub", ABTest.isThisTestScenario("UseMonthlyOnlySub"));
                eventProperties.put("UseOrwellPricing", ABTest.isThisTestScenario("OrwellPricing"));
                eventProperties.put("PixellateImagesInsteadOfBlur", ABTest.isThisTestScenario("PixellateImagesInsteadOfBlur"));
                String user = ConfigHelper.getUserGenreChoice(UiHelper.configActivity);
                if (user !=null) {
                    eventProperties.put("ftux_mood_choice", user);
                }
            } catch (JSONException exception) {
            }
            Amplitude.getInstance().logEvent("AudioStoryPlayed", eventProperties);
            // Marking only after logEvent means the played flag is set just for stories whose
            // event was sent.
            StoryLog.setAudioPlayed(story_id);
        }
    }

    /**
     * Returns how many whole subscription periods have elapsed beyond those already counted in
     * ConfigHelper.subscriptionRenewal, measured from ConfigHelper.subscribeDate with the period
     * length in days taken from the Subscription record. The lookup is expected to find a
     * subscription, since getPeriod is called on it directly.
     */
    public static int getSubscriptionRenewal(Context context) {
        Subscription sub = Subscription.getSubscriptionBySku(ConfigHelper.subscription, context);
        // One day is 86,400,000 ms, held as a long so that multiplying it by a period of many days
        // cannot overflow an int.
        long oneDay = 60 * 60 * 24 * 1000L;
        long subUpdatePeriod = oneDay * sub.getPeriod();
        long dateCurrent = System.currentTimeMillis();
        long nextUpdate = ConfigHelper.subscribeDate;
        if (ConfigHelper.subscriptionRenewal > 0) {
            // With r renewals already counted, counting starts r periods after the subscribe
            // date. For example, a 30-day period with r = 2 starts at day 60.
            nextUpdate = nextUpdate + (ConfigHelper.subscriptionRenewal * subUpdatePeriod);
        }
        int countSubscribePeriods = 0;
        // Example: a 30-day period, r = 0, subscribed 70 days ago. nextUpdate is day 0, diff is
        // 70 days, and 70 / 30 = 2 in long division, so the result is 2.
        if (nextUpdate<dateCurrent) {
            long diff = dateCurrent - nextUpdate;
            countSubscribePeriods = (int) Math.ceil(diff / subUpdatePeriod);
        }
        // Zero when the start of the next uncounted period is still in the future or exactly now.
        return countSubscribePeriods;
    }

    /**
     * Falls back to none so events and revenue records always carry a non-null subscription type.
     */
    public static String getSubscriptionType() {
        return (ConfigHelper.subscription != null) ? ConfigHelper.subscription : "none";
    }

    /**
     * Whole days since the stored install time. The long division floors before Math.round sees
     * the value, so 36 hours gives 1. Returns 0 when no install time is stored or the clock reads
     * earlier than it.
     */
    public static long getCountDaysFromInstallDate() {
        SharedPreferences pref = UiHelper.configActivity.getSharedPreferences("hooked", Context.MODE_PRIVATE);
        long lastInstall = pref.getLong("appInstaled", 0);
        if (lastInstall > 0L) {
            long diff = System.currentTimeMillis() - lastInstall;
            if (diff > 0) {
                return Math.round(diff / (60 * 60 * 24 * 1000L));
            }
        }
        return 0L;
    }
}
