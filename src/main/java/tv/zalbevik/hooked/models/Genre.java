package tv.zalbevik.hooked.models;

import android.content.Context;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Select;

import java.util.List;

import tv.zalbevik.hooked.helpers.ConfigHelper;

/**
 * Genre model based on Sugar ORM.
 */
public class Genre extends SugarRecord {
	
	@Ignore
	public static final int TYPE_GENRE = 1;
	public static final int TYPE_CHANNEL = 2;
	public static final int TYPE_SEARCH = 3;
	public static final int TYPE_PRIVACY = 4;
	
	private String name;
	private String uid;
	private int type;

	public Genre() {
		super();
	}
	
	public Genre(String name, String uid, int type) {
		super();
		this.name = name;
		this.uid = uid;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Get internationalized name of the genre
	 * 
	 * @param context
	 * @return genre name
	 */
	public String getTitle(Context context) {
		// The resource key is built from the name, e.g. "Sci-Fi" gives "genre.sci_fi". If no
		// string resource has that key, getIdentifier returns 0 and getString throws.
		String key = "genre." + this.getName().toLowerCase().replace('-', '_');
		return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
	}

	/**
	 * Return a list of genres
	 * 
	 * @return array of genres
	 */
	public static List<Genre> getGenres() {
		// Ordered by id, which follows insertion order because deleteAllGenres resets the counter.
		return listAll(Genre.class, "id ASC");
	}

	/**
	 * Remove all stored genres from the database
	 * 
	 */
	public static void deleteAllGenres() {
		deleteAll(Genre.class);
		// Resets SQLite's AUTOINCREMENT counter for the table so genres stored after a wipe get
		// ids from 1 again.
		executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'GENRE';");
	}

	/**
	 * Return a matching genre searching by name
	 * 
	 * @param name Genre name
	 * @return the first matching genre, or null
	 */
	public static Genre getGenreByName(String name) {
		// Returns null while ConfigHelper.genreId is null, even if a genre with this name is
		// stored.
		if (ConfigHelper.genreId != null) {
			List<Genre> genres = Select.from(Genre.class).where("name=?", new String[]{name}).list();
			if (genres != null && genres.size() > 0) {
				return genres.get(0);
			}
		}

		return null;
	}
}
