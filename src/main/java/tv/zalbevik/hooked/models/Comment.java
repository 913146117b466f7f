package tv.zalbevik.hooked.models;

import com.parse.ParseObject;

import org.json.JSONArray;

import tv.zalbevik.hooked.helpers.UserHelper;

/**
 * A comment on a story, as the comment cloud functions give it: its text, its author and the ids
 * of the users who reported it.
 */
public class Comment {
    private final String uid;
    private final String text;
    private final String userId;
    private final String userNickName;
    private JSONArray inappropriateContentFlaggers;

    public Comment(ParseObject comment) {
        uid = comment.getObjectId();
        text = comment.getString("text");
        userId = comment.getString("userId");
        userNickName = comment.getString("userNickName");
        inappropriateContentFlaggers = comment.getJSONArray("inappropriateContentFlaggers");
    }

    public String getUid() { return uid; }

    public String getText() { return text; }

    public String getUserNickName() { return userNickName; }

    public void setInappropriateContentFlaggers(JSONArray inappropriateContentFlaggers) {
        this.inappropriateContentFlaggers = inappropriateContentFlaggers;
    }

    /** Whether the signed-in user wrote it. */
    public boolean isOwn() {
        return userId != null && userId.equals(UserHelper.getObjectId());
    }

    /** Whether the signed-in user reported it. */
    public boolean isReportedByMe() {
        String me = UserHelper.getObjectId();
        for (int i = 0; inappropriateContentFlaggers != null && i < inappropriateContentFlaggers.length(); i++) {
            if (inappropriateContentFlaggers.optString(i).equals(me)) return true;
        }
        return false;
    }
}
