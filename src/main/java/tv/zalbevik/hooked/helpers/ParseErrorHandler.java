/*
 * Turns a ParseException into a debug line holding its message and code, and passes the supplied
 * context on to UserHelper.logout when the code is INVALID_SESSION_TOKEN.
 */
package tv.zalbevik.hooked.helpers;

import android.content.Context;

import com.parse.ParseException;

public class ParseErrorHandler {
  /**
   * Both branches log; only an invalid session token then logs out.
   */
  public static void handleParseError(ParseException e, Context context) {
    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
      MiscHelper.debug("ParseException: " + e.getMessage() + " Code: " + e.getCode());
      handleInvalidSessionToken(context);
    } else {
      MiscHelper.debug("ParseException: " + e.getMessage() + " Code: " + e.getCode());
    }
  }

  private static void handleInvalidSessionToken(Context context) {
    UserHelper.logout(context);
  }
}
