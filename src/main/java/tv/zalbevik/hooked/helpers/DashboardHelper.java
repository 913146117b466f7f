/*
 * Loads pages of stories for the dashboard through blocking Parse Cloud calls, picking the cloud
 * function by the current genre's type. Genres of type 1 page by cursor through the shared static
 * lastGenreStory, which each multi-story page advances to its last story uid; other genres page by
 * offset. getStoriesByGenre wraps the results as Story objects and getStoryByGenre takes a single
 * one. UiHelper.activity must be set, as the saved language is read through it.
 */
package tv.zalbevik.hooked.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.zalbevik.hooked.models.Genre;
import tv.zalbevik.hooked.models.Story;

public class DashboardHelper {

    /**
     * Cursor shared by all callers: null asks for the first page, and only pages with limit above
     * 1 change it, so single-story fetches leave it in place.
     */
    public static String lastGenreStory = null;

    /**
     * Returns an empty list rather than null when nothing loads; each story is tagged with the
     * genre id it was requested under.
     */
    public static ArrayList<Story> getStoriesByGenre(String id, int limit, int index) {
        ArrayList<Story> stories = new ArrayList<>();
        List<ParseObject> results = getStoriesObjectByGenre(id, limit, index);
        if (results != null && results.size() > 0) {
            for (int a = 0; a < results.size(); a++) {
                Story story = new Story(results.get(a));
                story.setChannelId(id);
                stories.add(story);
            }
        }
        return stories;
    }

    /**
     * ParseCloud.callFunction waits for the server's reply, so this must run off the main thread.
     * With no current genre, or when a call throws ParseException, the result is an empty list,
     * since nothing has been added before the call.
     */
    public static List<ParseObject> getStoriesObjectByGenre(String uid, int limit, int index) {
        List<ParseObject> stories = new ArrayList<>();
        Genre genre = GenreHelper.getCurrentGenre();
        SharedPreferences pref = UiHelper.activity.getSharedPreferences("hooked", Context.MODE_PRIVATE);
        // Falls back to en when no language has been saved.
        String country = pref.getString("language", "en");
        if (genre != null) {
            try {
                if (genre.getType() == 1) {
                    HashMap<String, Object> params = new HashMap<>();
                    HashMap<String, Object> pageSpecification = new HashMap<>();
                    pageSpecification.put("limit", limit);
                    pageSpecification.put("last", lastGenreStory);
                    // A single-story request pages from the current story instead of the shared
                    // cursor and does not move the cursor.
                    if (limit == 1 && StoryHelper.currentStory !=null) {
                        pageSpecification.put("last", StoryHelper.currentStory.getUid());
                    }
                    params.put("pageSpecification", pageSpecification);

                    HashMap<String, Object> _genre = new HashMap<>();
                    _genre.put("genreUID", uid);
                    _genre.put("language", country);
                    _genre.put("variant", 0);

                    params.put("genre", _genre);
                    HashMap<String, Object> r = ParseCloud.callFunction("retrieveUnreadStories", params);
                    ArrayList<ParseObject> _stories = (ArrayList<ParseObject>) r.get("stories");
                    if (_stories.size() > 0) {
                        if (limit > 1) {
                            // Advance the cursor so the next multi-story call continues after this
                            // page.
                            lastGenreStory = _stories.get(_stories.size() - 1).getString("uid");
                        }
                        for (int a = 0; a < _stories.size(); a++) {
                            ParseObject res = _stories.get(a);
                            try {
                                stories.add(res);
                            } catch (NullPointerException exception) {
                                MiscHelper.debug(exception.getMessage());
                            }
                        }
                    }
                } else {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("channelUID", ConfigHelper.getDefaultChannel(UiHelper.activity));
                    params.put("language", country);
                    HashMap<String, Object> pageSpecification = new HashMap<>();
                    // Offset paging: with index 2 and limit 10 the request starts at ordinal 20.
                    pageSpecification.put("ordinalInBatch", index * limit);
                    pageSpecification.put("limit", limit);
                    params.put("pageSpecification", pageSpecification);

                    HashMap<String, Object> result = ParseCloud.callFunction("retrieveAnonymousHomeFeed", params);
                    ArrayList<HashMap<String, Object>> storyCovers = (ArrayList<HashMap<String, Object>>) result.get("storyCovers");
                    if (storyCovers.size() > 0) {
                        for (int a = 0; a < storyCovers.size(); a++) {
                            // Each cover holds its story under the story key; only that object is
                            // kept.
                            ParseObject res = (ParseObject) storyCovers.get(a).get("story");
                            try {
                                stories.add(res);
                            } catch (NullPointerException exception) {
                                MiscHelper.debug(exception.getMessage());
                            }
                        }
                    }
                }
            } catch (ParseException exception) {
                MiscHelper.debug("Error: " + exception.getMessage());
            }
        }
        return stories;
    }

    /**
     * Requests one story and returns it, or null when none came back.
     */
    public static ParseObject getStoryByGenre(String id, int index) {
        List<ParseObject> results = getStoriesObjectByGenre(id, 1, index);
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }
}
