package tv.zalbevik.hooked.helpers;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.zalbevik.hooked.models.Comment;

/**
 * A story's comments over the comment cloud functions. Every call blocks; a Parse failure is
 * logged and gives null.
 */
public class SocialHelper {

    public static Comment saveComment(String storyObjectId, String text) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("storyId", storyObjectId);
        params.put("text", text);
        try {
            ParseObject comment = ParseCloud.callFunction("save_comment", params);
            return new Comment(comment);
        } catch (ParseException e) {
            MiscHelper.debug("save_comment: " + e.getMessage());
            return null;
        }
    }

    /** The story's comments, newest first, from the offset on. */
    public static ArrayList<Comment> retrieveCommentsByStory(String storyObjectId, int limit, int offset) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("storyId", storyObjectId);
        params.put("limit", limit);
        params.put("offset", offset);
        try {
            List<ParseObject> result = ParseCloud.callFunction("retrieve_comments_by_story", params);
            ArrayList<Comment> comments = new ArrayList<>();
            for (ParseObject comment : result) {
                comments.add(new Comment(comment));
            }
            return comments;
        } catch (ParseException e) {
            MiscHelper.debug("retrieve_comments_by_story: " + e.getMessage());
            return null;
        }
    }

    /** Reports the comment for the signed-in user; gives the ids of all who reported it. */
    public static JSONArray reportCommentActivity(String commentUid) {
        return flaggers("report_comment", commentUid);
    }

    /** Takes the signed-in user's report back; gives the ids of those who still report it. */
    public static JSONArray unReportCommentActivity(String commentUid) {
        return flaggers("unreport_comment", commentUid);
    }

    public static void deleteComment(String uid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("commentId", uid);
        try {
            ParseCloud.callFunction("delete_comment", params);
        } catch (ParseException e) {
            MiscHelper.debug("delete_comment: " + e.getMessage());
        }
    }

    private static JSONArray flaggers(String function, String commentUid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("commentId", commentUid);
        try {
            List<String> flaggers = ParseCloud.callFunction(function, params);
            return new JSONArray(flaggers);
        } catch (ParseException e) {
            MiscHelper.debug(function + ": " + e.getMessage());
            return null;
        }
    }
}
