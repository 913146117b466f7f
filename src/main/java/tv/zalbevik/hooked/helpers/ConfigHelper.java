package tv.zalbevik.hooked.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tv.zalbevik.hooked.features.engagement.RatingActivity;

/**
 * The app's settings and counters: static fields that the server configuration and the stored
 * values fill, and the rules read from them. Stored values live in the "hooked" preferences.
 */
public class ConfigHelper {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    public static String genreId = "Popular";
    /** The product id of the subscription bought on this device; null when there is none. */
    public static String subscription;
    public static long subscribeDate;
    public static long subscriptionLastCheck;
    public static int subscriptionRenewal;
    public static long countReadStory;
    public static long countReadFreeStory;
    public static long countReadFreeStoryTimestamp;
    public static int countReadMessages;
    public static int freeStoriesPerPeriodCount = 1;
    public static int storiesToUnlockChannelsCount = 1;
    public static int showRateUsIntersticialAfter = 3;
    public static int registrationAfter;
    public static int podcastAfter;
    public static int forceUpgradeToBuildNumberAndroid;
    /** -1 until the sampling draw, then 1 when this user sends all events, 0 when not. */
    public static int userSendsEvents = -1;
    /** -1 while unknown, else 0 or 1. */
    public static int eu_citizen = -1;
    public static int kid_under_16 = -1;
    /** Minutes. */
    public static int timerCurrentDuration;
    public static long lastTimerViewShowed;
    public static long thumbnailHoverMs;
    public static boolean isMature;
    public static boolean showRateMe = true;
    public static boolean freeAccess;
    public static boolean sendVideoDataToMux;
    public static boolean shouldShowTTV2ReleaseAlert;
    public static boolean isLaunchPaywallShowed;
    public static boolean isPermanentSuperhoot;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("hooked", Context.MODE_PRIVATE);
    }

    /** Loads the stored values, for the screens that start without the initialisation sequence. */
    public static void refreshConfig() {
        SharedPreferences preferences = preferences(UiHelper.configActivity);
        subscription = preferences.getString("subscription", null);
        subscribeDate = preferences.getLong("subscribeDate", 0L);
        subscriptionLastCheck = preferences.getLong("subscriptionLastCheck", 0L);
        subscriptionRenewal = preferences.getInt("subscriptionRenewal", 0);
        countReadStory = preferences.getLong("countReadStory", 0L);
        genreId = preferences.getString("genreId", "Popular");
        isMature = preferences.getBoolean("isMature", false);
        showRateMe = preferences.getBoolean("showRateMe", true);
        eu_citizen = preferences.getInt("eu_citizen", -1);
        kid_under_16 = preferences.getInt("kid_under_16", -1);
        // The timer that PaywallManager stores.
        timerCurrentDuration = (int) preferences.getLong("timerCurrentDuration", 0L);
        lastTimerViewShowed = preferences.getLong("lastTimerViewShowed", 0L);
    }

    /** Only a subscription stored on this device grants access. */
    public static boolean checkIfUserSubscribed() {
        return subscription != null && !subscription.isEmpty();
    }

    /** A stored subscription is checked against the store once a day. */
    public static boolean isNeedCheckSubscription() {
        return checkIfUserSubscribed() && System.currentTimeMillis() - subscriptionLastCheck >= DAY_MS;
    }

    public static boolean setSubscription(String sku, Context context) {
        if (sku == null || sku.isEmpty()) return false;
        long now = System.currentTimeMillis();
        if (!sku.equals(subscription)) {
            subscribeDate = now;
            subscriptionRenewal = 0;
        }
        subscription = sku;
        subscriptionLastCheck = now;
        return preferences(context).edit()
                .putString("subscription", subscription)
                .putLong("subscribeDate", subscribeDate)
                .putLong("subscriptionLastCheck", subscriptionLastCheck)
                .putInt("subscriptionRenewal", subscriptionRenewal)
                .commit();
    }

    public static void unSubscribe() {
        unSubscribe(UiHelper.configActivity);
    }

    public static void unSubscribe(Context context) {
        subscription = null;
        subscriptionRenewal = 0;
        preferences(context).edit().remove("subscription").remove("subscriptionRenewal").apply();
    }

    /** The product id of the subscription, or "none". */
    public static String getSubscriptionType() {
        return subscription != null ? subscription : "none";
    }

    public static void setSubscriptionRenewal(int renewal) {
        setSubscriptionRenewal(renewal, UiHelper.configActivity);
    }

    public static void setSubscriptionRenewal(int renewal, Context context) {
        subscriptionRenewal = renewal;
        preferences(context).edit().putInt("subscriptionRenewal", renewal).apply();
    }

    public static boolean checkIfUserReadMoreThanHalfStory(int msgCount) {
        return countReadMessages > msgCount / 2;
    }

    public static void incrementCountReadMessages() {
        countReadMessages++;
    }

    public static void incrementCountReadMessagesByValue(int value) {
        countReadMessages += value;
    }

    public static void resetCountReadMessages() {
        countReadMessages = 0;
    }

    public static void incrementCountReadStory() {
        incrementCountReadStory(UiHelper.configActivity);
    }

    public static void incrementCountReadStory(Context context) {
        countReadStory++;
        preferences(context).edit().putLong("countReadStory", countReadStory).apply();
    }

    /** Counts the stories opened straight to their messages. */
    public static void setCountMessageShowed(Context context) {
        SharedPreferences preferences = preferences(context);
        preferences.edit().putInt("countMessageShowed", preferences.getInt("countMessageShowed", 0) + 1).apply();
    }

    public static void disableRateMe() {
        disableRateMe(UiHelper.configActivity);
    }

    public static void disableRateMe(Context context) {
        showRateMe = false;
        // The story screen asks for the rating unless RATE_US_SHOWN is stored.
        preferences(context).edit().putBoolean("showRateMe", false).putBoolean(RatingActivity.RATE_US_SHOWN, true).apply();
    }

    public static void setStoryMode(Context context, boolean storyMode) {
        preferences(context).edit().putBoolean("storyMode", storyMode).apply();
    }

    public static boolean isStoryMode(Context context) {
        return preferences(context).getBoolean("storyMode", false);
    }

    /** The user has agreed to mature content. */
    public static void setMature(Context context) {
        isMature = true;
        preferences(context).edit().putBoolean("isMature", true).apply();
    }

    public static void setEu_citizen(Context context, int value) {
        eu_citizen = value;
        preferences(context).edit().putInt("eu_citizen", value).apply();
    }

    public static void setKid_under_16(Context context, int value) {
        kid_under_16 = value;
        preferences(context).edit().putInt("kid_under_16", value).apply();
    }

    /** The genre the user chose, if any. */
    public static String getUserGenreChoice(Context context) {
        return preferences(context).getString("genreId", null);
    }

    public static String getDefaultChannel(Context context) {
        return preferences(context).getString("defaultChannel", "zalbevik");
    }

    public static void setDefaultChannel(Context context, String channel) {
        preferences(context).edit().putString("defaultChannel", channel).apply();
    }

    /** The install time, or 0 before the first start recorded it. */
    private static long getInstallTime(Context context) {
        return preferences(context).getLong("appInstaled", 0L);
    }

    /** Whole days since install; 0 when the install time is unknown or in the future. */
    public static long getCountDaysFromInstallDate(Context context) {
        long installed = getInstallTime(context);
        return installed > 0 ? Math.max(0, (System.currentTimeMillis() - installed) / DAY_MS) : 0;
    }

    /** The install day as yyyy-MM-dd (today before the first start recorded it). */
    public static String getInstallDate(Context context) {
        return formatInstallTime(context, "yyyy-MM-dd");
    }

    /** The install time in UTC, ISO 8601 with a Z. */
    public static String getInstallDateZ(Context context) {
        return formatInstallTime(context, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    private static String formatInstallTime(Context context, String pattern) {
        long installed = getInstallTime(context);
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(installed > 0 ? installed : System.currentTimeMillis()));
    }

    /** True on the first start after install, which records the install time. */
    public static boolean checkAndSetFirstInstall(Context context) {
        if (getInstallTime(context) != 0L) return false;
        preferences(context).edit().putLong("appInstaled", System.currentTimeMillis()).apply();
        return true;
    }

    /** True on the first start of each day. */
    public static boolean checkAndSetAppLaunch(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = format.format(new Date());
        if (today.equals(preferences(context).getString("appLaunchDay", null))) return false;
        preferences(context).edit().putString("appLaunchDay", today).apply();
        return true;
    }

    /** Whether the analytics sampling draw chose this user to send all events. */
    public static boolean shouldUserSendEvent() {
        return userSendsEvents == 1;
    }
}
