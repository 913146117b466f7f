/*
 * A story row stored with Sugar ORM, filled from a Parse object or loaded from the table. The
 * static finders select rows by the order_id column, 0 for the current story and 1 for the next
 * one. updateNextStoryToCurrent moves row 1 to 0, and deleteStoryByOrderId removes rows together
 * with the audio cached at getAudioFilePath. Fields marked @Ignore are not stored, so video and
 * seekPositions are empty on a story loaded from the table until they are rebuilt or set.
 */
package tv.zalbevik.hooked.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Select;
import com.parse.ParseObject;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Story model based on Sugar ORM. The old screens keep the story being read at order 0 and the
 * next one at order 1; the library and search replies give the same fields as JSON.
 */
public class Story extends SugarRecord {
	/**
	 * These are values of type, which is TYPE_STORY unless setType changes it.
	 */
	public static final int TYPE_STORY = 1;
	public static final int TYPE_LOADING = 2;

	private String objectId;
	private String uid;
	private String seriesIdentifier;
	private String genre;
	private String title;
	private String seriesTitle;
	private String description;
	private String author;
	private String url;
	private String thumbnail;
	private String audioSoundFileUrl;
	/** Where the audio reaches each message, in ms, comma-separated by message index. */
	private String seekTo;
	/**
	 * This caches the parsed seekTo text; getSeekTo fills it on its first call.
	 */
	@Ignore
	private int[] seekPositions;
	/**
	 * Booleans are stored as 0 or 1, as the Parse constructor converts them.
	 */
	private int interactive;
	private int mature;
	/**
	 * The Parse constructor does not set this, so it stays null until setIsLoved.
	 */
	private Integer isLoved;
	private int isCommented;
	private int loveCount;
	private int readCount;
	private int commentCount;
	private int episodeIndex;
	private int episodeCount;
	private int orderId;
	private String channelId;
	private int type = TYPE_STORY;
	@Ignore
	private Video video;
	@Ignore
	private ContentPolicy contentPolicy;

	public Story() {
		super();
	}

	public Story(ParseObject story) {
		super();
		objectId = story.getObjectId();
		uid = story.getString("uid");
		seriesIdentifier = story.getString("seriesIdentifier");
		genre = story.getString("genre");
		title = story.getString("title");
		seriesTitle = story.getString("seriesTitle");
		description = story.getString("description");
		author = story.getString("author");
		url = story.getString("url");
		thumbnail = story.getString("thumbnail");
		audioSoundFileUrl = story.getString("audioSoundFileUrl");
		List<Object> seek = story.getList("seekTo");
		// The list is joined into text, so [0, 1500.5, 3200] is stored as "0,1500.5,3200", and
		// getSeekTo parses it back.
		seekTo = seek == null ? null : TextUtils.join(",", seek);
		interactive = story.getBoolean("interactive") ? 1 : 0;
		mature = story.getBoolean("mature") ? 1 : 0;
		loveCount = story.getInt("loveCount");
		readCount = story.getInt("readCount");
		commentCount = story.getInt("commentCount");
		episodeIndex = story.getInt("episodeIndex");
		episodeCount = story.getInt("episodeCount");
		// With no "video" object, video stays null and isVideoExists returns false.
		JSONObject videoJson = story.getJSONObject("video");
		if (videoJson != null) {
			video = new Gson().fromJson(videoJson.toString(), Video.class);
		}
	}

	private static Story getStoryByOrderId(int orderId) {
		// Sugar maps orderId to the order_id column, and when several rows share an order, the
		// first one listed is returned.
		List<Story> stories = Select.from(Story.class).where("order_id=?", new String[]{String.valueOf(orderId)}).list();
		return stories.isEmpty() ? null : stories.get(0);
	}

	/** The story being read. */
	public static Story getCurrentStory() {
		return getStoryByOrderId(0);
	}

	/** The story that comes after it. */
	public static Story getNextStory() {
		return getStoryByOrderId(1);
	}

	public static Story getStoryById(String objectId) {
		// Gives null when no row has this objectId.
		List<Story> stories = Select.from(Story.class).where("object_id=?", new String[]{objectId}).list();
		return stories.isEmpty() ? null : stories.get(0);
	}

	/** Deletes the stories at this order, with their downloaded audio. */
	public static void deleteStoryByOrderId(int orderId, Context context) {
		// Every row at this order is removed, not only the first, and each row's audio file is
		// deleted before its record.
		for (Story story : Select.from(Story.class).where("order_id=?", new String[]{String.valueOf(orderId)}).list()) {
			// The result of the delete is not checked, so an audio file that is missing does not
			// stop the record from being deleted.
			new File(story.getAudioFilePath(context)).delete();
			story.delete();
		}
	}

	/** The next story becomes the one being read. */
	public static void updateNextStoryToCurrent() {
		Story next = getNextStory();
		// Nothing changes when there is no story at order 1.
		if (next != null) {
			next.setOrderId(0);
			next.save();
		}
	}

	public String getObjectId() { return objectId; }

	public String getUid() { return uid; }

	public String getSeriesIdentifier() { return seriesIdentifier; }

	public String getGenre() { return genre; }

	public String getTitle() { return title; }

	public String getSeriesTitle() { return seriesTitle; }

	public String getDescription() { return description; }

	public String getAuthor() { return author; }

	public String getUrl() { return url; }

	public String getThumbnail() { return thumbnail; }

	public String getAudioSoundFileUrl() { return audioSoundFileUrl; }

	/** Where the story's audio is downloaded to. */
	public String getAudioFilePath(Context context) {
		// The path is keyed by objectId in the cache dir, the same path deleteStoryByOrderId
		// deletes.
		return context.getCacheDir() + "/" + objectId + ".mp3";
	}

	/** Where the audio reaches the message at this index, in ms; never, past the last. */
	public int getSeekTo(int msgIndex) {
		// Read while the audio plays, every few ms: the stored text is split once.
		if (seekPositions == null) {
			// Null or empty text gives no positions, so every index falls past the end.
			String[] positions = TextUtils.isEmpty(seekTo) ? new String[0] : seekTo.split(",");
			seekPositions = new int[positions.length];
			for (int i = 0; i < positions.length; i++) {
				// Values are parsed as doubles and truncated, so "1500.5" becomes 1500.
				seekPositions[i] = (int) Double.parseDouble(positions[i]);
			}
		}
		// For "0,1500,3200", index 1 gives 1500 and index 3 gives Integer.MAX_VALUE.
		return msgIndex < seekPositions.length ? seekPositions[msgIndex] : Integer.MAX_VALUE;
	}

	public int getInteractive() { return interactive; }

	public int getMature() { return mature; }

	public Integer getIsLoved() { return isLoved; }

	public void setIsLoved(Integer isLoved) { this.isLoved = isLoved; }

	public int getLoveCount() { return loveCount; }

	public void setLoveCount(int loveCount) { this.loveCount = loveCount; }

	public int getReadCount() { return readCount; }

	public int getCommentCount() { return commentCount; }

	public void setCommentCount(int commentCount) { this.commentCount = commentCount; }

	public void setIsCommented(int isCommented) { this.isCommented = isCommented; }

	public int getType() { return type; }

	public void setType(int type) { this.type = type; }

	public void setOrderId(int orderId) { this.orderId = orderId; }

	public void setChannelId(String channelId) { this.channelId = channelId; }

	public int getEpisodeIndex() { return episodeIndex; }

	public int getEpisodeCount() { return episodeCount; }

	/**
	 * This is true only for more than one episode, so a count of 0 or 1 is not episodical.
	 */
	public boolean isEpisodical() { return episodeCount > 1; }

	/**
	 * For example, episodeIndex 3 of episodeCount 3 is final, and so is index 0 of count 0.
	 */
	public boolean isFinalEpisode() { return episodeCount <= episodeIndex; }

	public Video getVideo() { return video; }

	public boolean isVideoExists() { return video != null; }

	public ContentPolicy getContentPolicy() { return contentPolicy; }
}
