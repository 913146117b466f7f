/*
 * Runs the search cloud function synchronously with the query text and a limit of 100, and wraps
 * each returned object in a Story. A ParseException or an empty result gives an empty list, and
 * the error is only written to the debug log.
 */
package tv.zalbevik.hooked.helpers;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

import tv.zalbevik.hooked.models.Story;

public class SearchHelper {
  public static ArrayList<Story> find(String query) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("query", query);
    params.put("limit", 100);

    ArrayList<Story> searchResults = new ArrayList<>();

    try {
      HashMap<String, ArrayList<ParseObject>> result = ParseCloud.callFunction("search", params);

      if (!result.isEmpty()) {
        ArrayList<ParseObject> stories = result.get("stories");

        if (stories.size() > 0) {
          for (int i = 0; i < stories.size(); i++) {
            Story story = new Story(stories.get(i));
            searchResults.add(story);
          }
        }
      }
    } catch (ParseException e) {
      MiscHelper.debug("Story Object: " + e.getLocalizedMessage());
    }

    return searchResults;
  }
}
