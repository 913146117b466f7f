package tv.zalbevik.hooked.helpers;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.zalbevik.hooked.activities.MainActivity;
import tv.zalbevik.hooked.models.Comment;
import tv.zalbevik.hooked.models.Story;

/**
 * A story's loves, reads and comments over the social cloud functions. The comment calls block and
 * give null after a Parse failure, which is logged; the others run in the background.
 */
public class SocialHelper {

    /** Loves the story for the signed-in user; its stored row counts the love at once. */
    public static void loveStory(Story story) {
        setLoved(story, 1, "love_story");
    }

    public static void unLoveStory(Story story) {
        setLoved(story, 0, "unlove_story");
    }

    private static void setLoved(Story story, int isLoved, String function) {
        story.setIsLoved(isLoved);
        story.setLoveCount(Math.max(0, story.getLoveCount() + (isLoved == 1 ? 1 : -1)));
        story.save();
        inBackground(function, "storyId", story.getObjectId());
    }

    public static void markStoryAsRead(String storyObjectId) {
        inBackground("markStoryAsRead", "storyObjectId", storyObjectId);
    }

    /**
     * Fetches whether the signed-in user loved or commented the story and its counts, stores them
     * on the story's row and shows them on the reader's buttons.
     */
    public static void retrieveUserMetadata(final String objectId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("storyId", objectId);
        ParseCloud.callFunctionInBackground("retrieve_user_metadata", params, (HashMap<String, Object> result, ParseException e) -> {
            Story story = Story.getStoryById(objectId);
            if (e != null || story == null) {
                MiscHelper.debug("retrieve_user_metadata: " + (e == null ? "no story" : e.getMessage()));
                return;
            }
            story.setIsLoved(Boolean.TRUE.equals(result.get("isLoved")) ? 1 : 0);
            story.setLoveCount(((Number) result.get("loveCount")).intValue());
            story.setCommentCount(((Number) result.get("commentCount")).intValue());
            story.setIsCommented(Boolean.TRUE.equals(result.get("isCommented")) ? 1 : 0);
            story.save();
            if (UiHelper.activity.getClass() == MainActivity.class && !UiHelper.activity.isFinishing()) {
                UiHelper.updateSocialButtonInfo(story);
            }
        });
    }

    private static void inBackground(final String function, String key, String storyId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(key, storyId);
        ParseCloud.callFunctionInBackground(function, params, (Object result, ParseException e) -> {
            if (e != null) {
                MiscHelper.debug(function + ": " + e.getMessage());
            }
        });
    }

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
