/*
 * Logs purchase and story-completion events to Firebase Analytics through one shared static
 * FirebaseAnalytics instance. That field starts as null and has to be assigned before any track
 * method runs, since each method calls logEvent on it directly. Both purchase events send an
 * identical bundle, with the product id as both the item id and the item name, and differ only in
 * event name.
 */
package tv.zalbevik.hooked.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHelper {
    public static FirebaseAnalytics mFirebaseAnalytics = null;


    public static void trackPurchaseComplete(double amount, String currency, String content_type, String product_id, String quantity)
    {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.ITEM_ID, product_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, product_id);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        params.putString(FirebaseAnalytics.Param.PRICE, String.valueOf(amount));
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putString(FirebaseAnalytics.Param.QUANTITY, quantity);

        // Amount and quantity go out as strings rather than numeric bundle values.
        mFirebaseAnalytics.logEvent("SubscribeCompleted", params);
    }

    public static void trackPurchaseInitiate(double amount, String currency, String content_type, String product_id, String quantity)
    {
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.ITEM_ID, product_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, product_id);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        params.putString(FirebaseAnalytics.Param.PRICE, String.valueOf(amount));
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putString(FirebaseAnalytics.Param.QUANTITY, quantity);

        mFirebaseAnalytics.logEvent("SubscribeInitiated", params);
    }

    public static void trackStoryCompleted(Context context, String story_id, String storyTitle)
    {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, story_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, storyTitle);
        params.putString("subscription_type", ConfigHelper.getSubscriptionType());
        // Days since install are sent as text, and quantity is always "1" for one completed story.
        params.putString("user_days", String.valueOf(ConfigHelper.getCountDaysFromInstallDate(context)));
        params.putString(FirebaseAnalytics.Param.QUANTITY, "1");

        mFirebaseAnalytics.logEvent("StoryCompleted", params);

    }

}
