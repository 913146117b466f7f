package tv.zalbevik.hooked.helpers;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class AuthorHelper {

	/**
	 * Gets an author by the given ID.  This will look into the phone's cache
	 * first and then hit Parse's servers for the object.
	 *
	 * @param authorId String of author id
	 * @return ParseObject representing user if one is found, null otherwise
	 */
	public static ParseObject getAuthorById(String authorId) {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		// A cached copy is used before the network, so recent changes to an author may not show.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		try{
			// This call blocks until cache or server answers.
			return query.get(authorId);
		} catch(ParseException e){
			MiscHelper.debug(e.getLocalizedMessage());
		}
		return null;
	}

}
