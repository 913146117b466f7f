/*
 * A single static call, track, puts revenue, currency, content type, content id and quantity under
 * AppsFlyer's standard parameter keys and passes them with the event name to the shared
 * AppsFlyerLib instance; nothing is kept between calls.
 */
package tv.zalbevik.hooked.helpers;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends in-app events with their revenue to AppsFlyer.
 */
public class AppsflyerHelper {

    public static void track(Context context, String event, double revenue, String currency,
                             String contentType, String contentId, String quantity) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.REVENUE, revenue);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        values.put(AFInAppEventParameterName.CONTENT_TYPE, contentType);
        values.put(AFInAppEventParameterName.CONTENT_ID, contentId);
        // Quantity is sent as the caller's string, not as a number.
        values.put(AFInAppEventParameterName.QUANTITY, quantity);
        AppsFlyerLib.getInstance().trackEvent(context, event, values);
    }
}
