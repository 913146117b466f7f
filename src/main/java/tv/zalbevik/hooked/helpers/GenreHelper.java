/*
 * Keeps a local genre list filled from the Parse "Genre" class and refreshes it at most about once
 * a day. getGenres compares the "genreLastUpdate" stamp in the "hooked" preferences with the
 * current stamp and calls populate when it is stale or nothing is stored. populate rebuilds the
 * local rows between fixed extra entries. Both rely on UiHelper.configActivity being set.
 */
package tv.zalbevik.hooked.helpers;

import android.content.SharedPreferences;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import tv.zalbevik.hooked.models.Genre;

public class GenreHelper {
	public static boolean genreReload;

	public static void populate() {
		SharedPreferences settings = UiHelper.configActivity.getSharedPreferences("hooked", 0);
		ParseQuery query = ParseQuery.getQuery("Genre");

		query.whereExists("ordinal");
		query.whereExists("name");
		query.orderByAscending("ordinal");

		// Caps the fetch at 1000 genres. Results come back sorted by ordinal, so local rows are
		// saved in that order.
		query.setLimit(1000);

		try {
			List<ParseObject> genreList = query.find();
			// Existing genres are wiped only when the query returned at least one entry. An empty
			// result or a ParseException keeps the old list and the old stamp.
			if (genreList.size() > 0) {
				Genre.deleteAllGenres();

				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("genreLastUpdate", MiscHelper.getTimeStamp());
				editor.apply();

				// Add one time genres
				new Genre("Popular", null, 2).save();

				for (int i = 0; i < genreList.size(); i++) {
					Genre genreEntry = new Genre(genreList.get(i).getString("name"), genreList.get(i).getObjectId(), 1);
					genreEntry.save();
				}

				// Add one time genres
				new Genre("btn_search", null, 3).save();
				new Genre("Privacy", null, 4).save();
				new Genre("Help", null, 4).save();
			}
		} catch (ParseException e) {
			Log.e("Genres LIST:", e.getLocalizedMessage());
		}
	}

	public static List<Genre> getGenres() {
		SharedPreferences settings = UiHelper.configActivity.getSharedPreferences("hooked", 0);
		long genreLastUpdate = settings.getLong("genreLastUpdate", 0);

		List<Genre> genres = Genre.getGenres();

		// Genres will be updated once in a day
		if (genreLastUpdate < (MiscHelper.getTimeStamp() - 24*60*60) || genres.size() <= 0) {
			populate();
			genres = Genre.getGenres();
		}

		return genres;
	}

	public static Genre getCurrentGenre() {
		return Genre.getGenreByName(ConfigHelper.genreId);
	}
}
