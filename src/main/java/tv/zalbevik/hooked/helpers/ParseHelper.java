/*
 * Writes purchase receipts to the IAPReceipt_android Parse class and offers small Parse utilities
 * for saving a file and loading an object by id. A receipt carries the purchase and expiration
 * dates, product and token, country and installation id, plus the genre choice and split-test
 * cohorts when present. Real purchases also record the AppsFlyer id; the test variant uses the
 * first configured subscription and marks itself as sandbox. The utility methods return null
 * instead of throwing when Parse fails.
 */
package tv.zalbevik.hooked.helpers;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

import tv.zalbevik.hooked.features.abtests.ABTest;
import tv.zalbevik.hooked.features.paywall.Subscription;
import tv.zalbevik.hooked.util.Installation;
import tv.zalbevik.hooked.util.Purchase;

public class ParseHelper {

  public static void trackPurchase(Purchase purchase, tv.zalbevik.hooked.models.Subscription subscription, Context context) {

    long currentDate = System.currentTimeMillis();
    // Expiration is computed on the device as now plus the subscription period; e.g. a period of
    // 604800000 ms puts it seven days after purchaseDate.
    Long subscriptionExpiration = currentDate + subscription.getPeriodInMsec();

    ParseObject IAPReceipt = new ParseObject("IAPReceipt_android");
    IAPReceipt.put("expirationDate", new Date(subscriptionExpiration));
    IAPReceipt.put("purchaseDate", new Date(currentDate));

    IAPReceipt.put("productIdentifier", purchase.getSku());
    IAPReceipt.put("receiptDataBase64", purchase.getToken());
    IAPReceipt.put("inSandboxEnvironment", false);
    IAPReceipt.put("country", MiscHelper.getCountryCode(context));
    IAPReceipt.put("AndroidID", Installation.id(context));
    IAPReceipt.put("appsFlyerUID", AppsFlyerLib.getInstance().getAppsFlyerUID(context));

    String userFTUXChoice = ConfigHelper.getUserGenreChoice(context);
    if (userFTUXChoice != null) {
      IAPReceipt.put("ftux_mood_choice", userFTUXChoice);
    }

    String splitTests = ABTest.getSplitTests();

    if (splitTests != null) IAPReceipt.put("splitTests", ABTest.getSplitTests());

    // The save runs in the background with no callback, so the method returns at once and a failed
    // save is not reported here.
    IAPReceipt.saveInBackground();

  }

  public static void trackTestPurchase(Context context) {
    long currentDate = System.currentTimeMillis();
    // Takes the first entry of the paywall subscription list, so that list must be non-empty.
    Subscription subscription = Subscription.Companion.getSubscriptions().get(0);
    Long subscriptionExpiration = currentDate + subscription.getPeriodInMsec();

    ParseObject gameScore = new ParseObject("IAPReceipt_android");
    gameScore.put("expirationDate", new Date(subscriptionExpiration));
    gameScore.put("purchaseDate", new Date(currentDate));

    gameScore.put("productIdentifier", subscription.getProductId());
    gameScore.put("receiptDataBase64", "TEST FROM LOT");
    gameScore.put("inSandboxEnvironment", true);
    gameScore.put("country", MiscHelper.getCountryCode(context));
    gameScore.put("AndroidID", Installation.id(context));

    String splitTests = ABTest.getSplitTests();

    if (splitTests != null) gameScore.put("splitTests", ABTest.getSplitTests());

    gameScore.saveInBackground();
  }

  /**
   * Checks only the token's shape: it must be longer than 31 characters, and characters 24 through
   * 30 must equal the seven-character marker. A null or shorter token returns false.
   */
  public static boolean isTokenValid(String token) {
    String end = ".AO-J1O";
    return token != null &&
        token.length() > end.length() + 24 &&
        token.substring(24, end.length() + 24).equals(end);
  }

  public static ParseFile saveFile(String fileName, byte[] byteArrayBitmapStream) {
    ParseFile file = null;
    try {
      file = new ParseFile(fileName, byteArrayBitmapStream);
      // save() blocks until the upload finishes; on a ParseException the result is null.
      file.save();
    } catch (ParseException e) {
      MiscHelper.debug(e.getMessage());
      file = null;
    }

    return file;
  }

  public static ParseObject retrieveObject(String className, String objectId) {
    ParseObject result;

    try {
      ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
      // query.get blocks, and a missing object or any other Parse failure gives null.
      result = query.get(objectId);
    } catch (ParseException e) {
      result = null;
    }

    return result;
  }
}
