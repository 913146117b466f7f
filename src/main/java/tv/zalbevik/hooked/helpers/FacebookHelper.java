/*
 * Reports purchase steps to Facebook App Events, attaching the item count, the content type and
 * id, and the user's genre choice from ConfigHelper when one is stored. A completed purchase goes
 * through logPurchase with a decimal amount and a Currency. An initiated checkout is a plain
 * fb_mobile_initiated_checkout event that carries price and currency as strings.
 */
package tv.zalbevik.hooked.helpers;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookHelper {

  /**
   * Format string whose %1$s placeholder is filled with an id via String.format.
   */
  public static String facebookPictureURL = "https://graph.facebook.com/%1$s/picture?type=large";

  public static void trackPurchaseComplete(Context context, double amount, String currency, String content_type, String content_id, String quantity) {
    Bundle params = new Bundle();

    params.putString("fb_num_items", quantity);
    params.putString("fb_content_type", content_type);
    params.putString("fb_content_id", content_id);

    String userFTUXChoice = ConfigHelper.getUserGenreChoice(context);
    if (userFTUXChoice != null) {
      params.putString("ftux_mood_choice",userFTUXChoice);
    }

    AppEventsLogger logger = AppEventsLogger.newLogger(context);

    try {
      // Currency.getInstance throws IllegalArgumentException for a code it does not recognise; the
      // catch logs it, and that purchase is not reported.
      logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), params);
    } catch (RuntimeException e) {
      MiscHelper.debug(e.getMessage());
    }

    MiscHelper.debug("trackPurchaseComplete");
  }

  public static void trackPurchaseInitiate(Context context, double amount, String currency, String content_type, String content_id, String quantity) {
    Bundle params = new Bundle();

    params.putString("price", String.valueOf(amount));
    params.putString("fb_currency", currency);
    params.putString("fb_num_items", quantity);
    params.putString("fb_content_type", content_type);
    params.putString("fb_content_id", content_id);

    String userFTUXChoice = ConfigHelper.getUserGenreChoice(context);
    if (userFTUXChoice != null) {
      params.putString("ftux_mood_choice",userFTUXChoice);
    }

    AppEventsLogger logger = AppEventsLogger.newLogger(context);
    // Unlike the completed case, nothing here is caught, and the currency code is sent as text
    // without validation.
    logger.logEvent("fb_mobile_initiated_checkout", params);

    MiscHelper.debug("trackPurchaseInitiate");
  }
}
