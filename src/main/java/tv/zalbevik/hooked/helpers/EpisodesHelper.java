/*
 * Fetches every story in the given story's series through the retrieve_episodes_in_series cloud
 * function and wraps each returned object in a Story. The call is synchronous. A null story, a
 * missing or empty stories list, or a ParseException each give an empty list, never null.
 */
package tv.zalbevik.hooked.helpers;

import androidx.annotation.Nullable;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.zalbevik.hooked.models.Story;

public class EpisodesHelper {

  public static ArrayList<Story> getEpisodes(@Nullable Story currentStory) {
    ArrayList<Story> episodes = new ArrayList<>();

    if (currentStory != null) {
      HashMap<String, Object> params = new HashMap<>();

      params.put("seriesIdentifier", currentStory.getSeriesIdentifier());

      try {
        HashMap<String, List<ParseObject>> result = ParseCloud.callFunction("retrieve_episodes_in_series", params);
        List<ParseObject> episodesResult = result.get("stories");

        if (episodesResult != null && episodesResult.size() > 0) {
          for (int i = 0; i < episodesResult.size(); i++) {
            Story episode = new Story(episodesResult.get(i));
            episodes.add(episode);
          }
        }
      } catch (ParseException e) {
        MiscHelper.debug(e.getMessage());
      }
    }

    return episodes;
  }
}
