/*
 * Both public calls go through notify, which wraps the story id in a JSON body and queues a POST
 * through the shared Volley queue to the backend's Parse function path named after the event.
 * Success and failure are only written to the debug log, so callers get no result.
 */
package tv.zalbevik.hooked.helpers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalbevik.hooked.BuildConfig;

/**
 * Tells the backend that a story was started or completed.
 */
public class HookedWebService {

    public static void notifyStarted(Context context, String storyId) {
        notify(context, "story_started", storyId);
    }

    public static void notifyCompleted(Context context, String storyId) {
        notify(context, "story_completed", storyId);
    }

    private static void notify(Context context, String function, String storyId) {
        JSONObject body = new JSONObject();
        try {
            body.put("storyId", storyId);
        } catch (JSONException e) {
            // If the put fails, the error is logged and the request is still sent with the body as
            // it stands.
            MiscHelper.debug(e.getMessage());
        }
        VolleySingleton.getInstance(context).addToRequestQueue(new JsonObjectRequest(
                Request.Method.POST, BuildConfig.BACKEND_URL + "/parse/functions/" + function, body,
                response -> MiscHelper.debug(function + " " + storyId),
                error -> MiscHelper.debug(function + " error: " + error)));
    }
}
