/*
 * Sends story reading events (started, completed, paused, unpaused) to an HTTP analytics API
 * through Volley. Each public log method sends only when StoryLog accepts the state change.
 * callApi first saves the event as an Analytics row and then posts it. The row is deleted on
 * success or on HTTP 400; any other failure leaves it for queueProcess, which reposts every stored
 * row under its saved id. getUrl picks the endpoint from the build type.
 */
package tv.zalbevik.hooked.helpers;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.query.Select;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import tv.zalbevik.hooked.BuildConfig;
import tv.zalbevik.hooked.features.abtests.ABTest;
import tv.zalbevik.hooked.models.Analytics;
import tv.zalbevik.hooked.models.Story;
import tv.zalbevik.hooked.models.StoryLog;
import tv.zalbevik.hooked.util.Installation;

public class HookedStoryAnalytics {

	private static String API_URL_DEVELOPMENT = "http://story-analytics-development.tellapp.example/api/";
	private static String API_URL_PRODUCTION = "https://story-analytics.tellapp.example/api/";


	/**
	 * Returns false for a null story, or when StoryLog.setStarted returns false, and then sends
	 * nothing. Returns true once the request is queued, before any response.
	 */
	public static boolean logStoryStarted(final Context context, Story story) {
		if (story == null) {
			return false;
		}

		if (!StoryLog.setStarted(story.getUid(), story.getGenre())) {
			return false;
		}

		callApi(context, "v1/event/started", generateParameters(context, story, null));
		return true;
	}


	public static boolean logStoryCompleted(final Context context, Story story) {
		if (story == null) {
			return false;
		}

		if (!StoryLog.setCompleted(story.getUid(), story.getGenre())) {
			return false;
		}

		callApi(context, "v1/event/completed", generateParameters(context, story, null));
		return true;
	}


	/**
	 * Unlike started and completed, the pause events report nothing back. They also send
	 * messageIndex as message_index.
	 */
	public static void logStoryPaused(final Context context, Story story, String messageIndex) {
		if (story == null) {
			return;
		}

		if (!StoryLog.setPaused(story.getUid())) {
			return;
		}

		callApi(context, "v1/event/paused", generateParameters(context, story, messageIndex));
	}


	public static void logStoryUnPaused(final Context context, Story story, String messageIndex) {
		if (story == null) {
			return;
		}

		if (!StoryLog.setUnPaused(story.getUid())) {
			return;
		}

		callApi(context, "v1/event/unpaused", generateParameters(context, story, messageIndex));
	}


	private static void callApi(final Context context, final String method, final Map<String, String> params){
		// Stores the method and the JSON parameters before sending. The row id returned by save()
		// lets the listeners delete exactly this event later.
		final String json = new Gson().toJson(params);

		callApi(context, method, params, new Analytics(method, json).save());
	}


	/**
	 * Used both for fresh events and for replays from queueProcess. The URL is the base plus the
	 * method, e.g. a debug build with "v1/event/paused" posts to the development base followed by
	 * that path.
	 */
	private static void callApi(final Context context, final String method, final Map<String, String> params, final long analytics_id){
		final String url = getUrl() + method;

		StringRequest request = new StringRequest(
				Request.Method.POST,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// findById yields null when the row is already gone, for instance
							// after an earlier replay of the same event succeeded. The
							// NullPointerException catch absorbs that.
							Analytics analytics = Analytics.findById(Analytics.class, analytics_id);

							analytics.delete();
						} catch(NullPointerException e) {}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only HTTP 400 drops the stored event. Timeouts, missing responses and
						// other statuses keep it for the next queueProcess run.
						if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
							try {
								Analytics analytics = Analytics.findById(Analytics.class, analytics_id);

								analytics.delete();
							} catch(NullPointerException e) {}
						}

						MiscHelper.debug("HookedStoryAnalytics Voley error: " + error.getMessage());
					}
				}
			) {
				@Override
				protected Map<String, String> getParams() {
					return params;
				}
			};

		// No retries; unsent events stay stored and are resent by queueProcess
		request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
		VolleySingleton.getInstance(context).addToRequestQueue(request);
	}


	public static void queueProcess(final Context context) {
		// Replays every stored event, whatever its age. Gson needs the TypeToken to rebuild a Map
		// of Strings from each saved params string.
		List<Analytics> analyticsEntries = Select.from(Analytics.class).list();
		Gson gson = new Gson();

		Type type = new TypeToken<Map<String, String>>(){}.getType();

		for (Analytics analyticsEntry: analyticsEntries) {
			Map<String, String> params = gson.fromJson(analyticsEntry.params, type);

			callApi(context, analyticsEntry.method, params, analyticsEntry.getId());
		}
	}


	/**
	 * story must be non-null; every caller checks it first. The time is the current UTC instant in
	 * ISO-8601 form with milliseconds.
	 */
	private static Map<String, String> generateParameters(final Context context, Story story, String messageIndex) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar calendar = Calendar.getInstance(tz);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
		sdf.setTimeZone(tz);
		String nowAsISO = sdf.format(calendar.getTime());

		Map<String, String> params = new HashMap<>();

		params.put("date", nowAsISO);
		// A new UUID is drawn only here, so a replayed event keeps the id it was first stored
		// with.
		params.put("id", UUID.randomUUID().toString());
		params.put("episode_index", Integer.toString(story.getEpisodeIndex()));
		params.put("story_identifier", story.getObjectId());
		params.put("series_identifier", story.getSeriesIdentifier());
		params.put("user_identifier", UserHelper.getObjectId());

		if (messageIndex != null) {
			params.put("message_index", messageIndex);
		}

		params.put("application", "hooked");
		params.put("platform", "android");
		params.put("country", MiscHelper.getCountryCode(context));
		params.put("install_date", Installation.getInstallationDate(context));
		params.put("cohorts", ABTest.getSplitTests());

		return params;
	}


	private static String getUrl() {
		// Only the "debug" build type uses the development URL; any other type, e.g. "release",
		// uses production.
		if (BuildConfig.BUILD_TYPE.equals("debug")) {
			return API_URL_DEVELOPMENT;
		}

		return API_URL_PRODUCTION;
	}
}
