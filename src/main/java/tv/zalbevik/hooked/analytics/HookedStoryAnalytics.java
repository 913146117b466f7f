/*
 * Sends story playback events (started, completed, paused, unpaused and video watched) as form
 * POSTs to an analytics endpoint, with a stored queue behind each send. Every event is first saved
 * as an Analytics row holding its endpoint path and its parameters as JSON, and only then posted.
 * The row is deleted on success or on a 400 reply, and any other failure leaves it stored so that
 * queueProcess can replay it with the same row id. generateParameters supplies the payload: a UTC
 * timestamp, an event id, and story, user and install details.
 */
package tv.zalbevik.hooked.analytics;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.query.Select;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import tv.zalbevik.hooked.features.abtests.ABTest;
import tv.zalbevik.hooked.helpers.MiscHelper;
import tv.zalbevik.hooked.helpers.UserHelper;
import tv.zalbevik.hooked.helpers.VolleySingleton;
import tv.zalbevik.hooked.models.Analytics;
import tv.zalbevik.hooked.models.Story;
import tv.zalbevik.hooked.models.StoryLog;
import tv.zalbevik.hooked.util.Installation;

public class HookedStoryAnalytics {
  /**
   * Sends only when StoryLog.setStarted returns true for this story, and passes that outcome back
   * to the caller; a null story sends nothing and returns false.
   */
  public static boolean logStoryStarted(Context context, Story story) {
    if (story != null && StoryLog.setStarted(story.getUid(),story.getGenre())) {
      callApi(context, "v1/event/started", generateParameters(context, story, null, null, null));

      return true;
    }
    return false;
  }

  public static boolean logStoryCompleted(Context context, Story story) {
    if (story != null && StoryLog.setCompleted(story.getUid(), story.getGenre())) {
      MiscHelper.debug("Analytics logStoryCompleted");

      callApi(context, "v1/event/completed", generateParameters(context, story, null, null, null));

      return true;
    }

    return false;
  }

  /**
   * Pause and unpause also carry the message index as message_index, and are likewise gated on
   * StoryLog's return value.
   */
  public static void logStoryPaused(Context context, Story story, String messageIndex) {
    if (story != null && StoryLog.setPaused(story.getUid())) {
      MiscHelper.debug("Analytics logStoryPaused " + messageIndex);

      callApi(context, "v1/event/paused", generateParameters(context, story, messageIndex, null, null));
    }
  }

  public static void logStoryUnPaused(Context context, Story story, String messageIndex) {
    if (story != null && StoryLog.setUnPaused(story.getUid())) {
      MiscHelper.debug("Analytics logStoryUnpause " + messageIndex);

      callApi(context, "v1/event/unpaused", generateParameters(context, story, messageIndex, null, null));
    }
  }

  public static void logVideoWatched(Context context, Story story, int millis) {
    if (story != null) {
      MiscHelper.debug("Analytics logVideoWatched ");

      // Integer division truncates, e.g. 2999 ms becomes 2 seconds.
      int seconds = millis / 1000; // round down

      // The event id is the MD5 of the story id and the user id joined by an underscore, so the
      // same user and story always give the same id; if hashing fails the id is null and a random
      // UUID is used instead.
      String combinedId = story.getObjectId() + "_" + UserHelper.getObjectId();
      String md5 = MD5(combinedId);

      callApi(context, "v1/event/video/watched", generateParameters(context, story, null, seconds, md5));
    }
  }

  private static void callApi(Context context, String method, Map<String, String> params) {
    MiscHelper.debug("Analytics method: " + method + " " + params);
    String json = new Gson().toJson(params);

    // The row is saved before the request so the event outlives a failed send; the returned row id
    // is how the response handlers find it again.
    Analytics analytics = new Analytics(method, json);
    callApi(context, method, params, analytics.save());
  }

  private static void callApi(Context context, String method, final Map<String, String> params, final long analytics_id) {
    MiscHelper.debug("HookedStoryAnalytics Fired " + method);

    String baseURL = "https://story-analytics.example/api/";
    String url = baseURL + method;

    // Both handlers look the row up again by id; the NullPointerException raised when no row with
    // that id remains is caught and reported rather than thrown.
    StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        MiscHelper.debug("HookedStoryAnalytics Voley success: " + method + analytics_id);

        try {
          Analytics.findById(Analytics.class, analytics_id).delete();
        } catch (NullPointerException err) {
          MiscHelper.debug("HookedStoryAnalytics error: " + err);
          Crashlytics.logException(err);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // A 400 will never succeed on retry, so the queued event is dropped
        if (response != null && response.statusCode == 400) {
          try {
            Analytics.findById(Analytics.class, analytics_id).delete();
          } catch (NullPointerException err) {
            Crashlytics.logException(err);
          }
        }

        // Every error is reported, including a 400; for any other status the row stays stored for
        // queueProcess.
        Crashlytics.logException(error);
        MiscHelper.debug("HookedStoryAnalytics Voley error: " + error);
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        return params;
      }
    };

    // Volley makes no retries; re-sending happens only through queueProcess.
    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));

    VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
  }

  /**
   * Replays every stored event, parsing its saved JSON back into a string map and passing the row
   * id, so the usual success and 400 handling deletes it.
   */
  public static void queueProcess(Context context) {
    List<Analytics> analyticsList = Select.from(Analytics.class).list();

    Gson gson = new Gson();
    Type type = new TypeToken<Map<String, String>>(){}.getType();

    for (Analytics analytics : analyticsList) {
      Map<String, String> map = gson.fromJson(analytics.params, type);

      callApi(context, analytics.method, map, analytics.getId());
    }
  }

  private static Map<String, String> generateParameters(
    Context context,
    Story story,
    @Nullable String messageIndex,
    @Nullable Integer timeSeconds,
    @Nullable String id
  ) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    Calendar c = Calendar.getInstance(tz);

    // The formatter is set to UTC and Locale.US, giving millisecond precision and a literal Z
    // suffix with ASCII digits.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    df.setTimeZone(tz);
    String date = df.format(c.getTime());

    Map<String, String> params = new HashMap<>();

    params.put("date", date);
    // A caller-supplied id, the video hash, is used as is; any other event gets a fresh random
    // UUID, which a queued replay keeps because the stored params are resent.
    params.put("id", id == null ? UUID.randomUUID().toString() : id);
    params.put("episode_index", Integer.toString(story.getEpisodeIndex()));
    params.put("story_identifier", story.getObjectId());
    params.put("series_identifier", story.getSeriesIdentifier());
    params.put("user_identifier", UserHelper.getObjectId());
    // message_index and time are added only when given, so started and completed events carry
    // neither.
    if (messageIndex != null) {
      params.put("message_index", messageIndex);
    }
    params.put("application","hooked");
    params.put("platform","android");
    params.put("country",MiscHelper.getCountryCode(context));
    params.put("install_date",Installation.getInstallationDate(context));
    params.put("cohorts", ABTest.getSplitTests());
    if (timeSeconds != null) {
      params.put("time", timeSeconds.toString());
    }

    return params;
  }

  @Nullable
  private static String MD5(String md5) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] array = md.digest(md5.getBytes("UTF-8"));
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < array.length; i++) {
        // Each byte is masked to 0–255 and OR-ed with 0x100 to force three hex digits, then the
        // first digit is dropped; e.g. byte 0x0A gives "10a", then "0a", so the digest yields 32
        // characters.
        sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
     }
      return sb.toString();
    } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
      String error = e.toString();
      MiscHelper.debug(error);
      Crashlytics.logException(e);
      return null;
    }
  }
}
