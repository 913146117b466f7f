/*
 * Drives the main story screen: it shows the locally stored current story and fetches stories from
 * Parse when one is missing. Stories are kept locally by order id: 0 is the story on screen and 1
 * is the one queued next. nextUp deletes 0, promotes 1 and reloads. Static fields (genre, storyId,
 * storiesIndex, currentStory, messages) are shared between the UI-thread load path and the
 * background threads. Those threads save fetched stories and messages and then post load back to
 * the UI thread.
 */
package tv.zalbevik.hooked.helpers;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.activities.MainActivity;
import tv.zalbevik.hooked.models.Message;
import tv.zalbevik.hooked.models.Story;
import tv.zalbevik.hooked.util.NumberAbbreviation;

public class StoryHelper {
	/**
	 * Guarded by the StoryHelper.class lock so that at most one next-story fetch runs at a time.
	 */
	private static boolean runningNextStoryThread;
	public static boolean disableTouchNextUp;
	public static boolean storyReload;
	/**
	 * Position in the genre's story list passed to DashboardHelper.getStoryByGenre. It moves
	 * forward in getNextStoryInBackground.
	 */
	public static int storiesIndex = 0;
	public static String genre;
	public static String storyId;

	public static Story currentStory;
	public static List<Message> messages = new ArrayList<>();

	public static void load() {
		load(false);
	}

	/**
	 * Touches views, so it must run on the UI thread; the background threads reach it through
	 * runOnUiThread. The spinner is hidden only when a stored story with messages is shown.
	 * Otherwise it stays until the background fetch calls load again.
	 */
	public static void load(final boolean animate) {
		// Skip if the activity is finishing or is not the main screen
		if (UiHelper.activity.isFinishing() || UiHelper.activity.getClass() != MainActivity.class) {
			return;
		}

		final RelativeLayout storyCover = (RelativeLayout) UiHelper.activity.findViewById(R.id.storyCover);
		LinearLayout storyMessages = (LinearLayout) UiHelper.activity.findViewById(R.id.storyMessages);
		RelativeLayout nextStoryPreview = (RelativeLayout) UiHelper.activity.findViewById(R.id.nextStoryPreview);
		LinearLayout nextStoryBlock = (LinearLayout) UiHelper.activity.findViewById(R.id.nextStoryBlock);
		RelativeLayout mainActionBar = (RelativeLayout) UiHelper.activity.findViewById(R.id.mainActionBar);

		storyCover.setVisibility(View.INVISIBLE);
		storyMessages.setVisibility(View.INVISIBLE);
		nextStoryPreview.setVisibility(View.INVISIBLE);
		nextStoryBlock.setVisibility(View.INVISIBLE);
		mainActionBar.setVisibility(View.INVISIBLE);

		UiHelper.showSpinner();

		SharedPreferences settings = UiHelper.configActivity.getSharedPreferences("hooked", 0);
		genre = settings.getString("genre", null);

		currentStory = Story.getCurrentStory();

		if (currentStory != null) {
			// Kept after the story is shown, so a later getCurrentStoryInBackground refetches this
			// object id instead of picking from the genre list.
			storyId = currentStory.getObjectId();

			ImageView storyImage = (ImageView) UiHelper.activity.findViewById(R.id.storyImage);
			TextView storyTitle = (TextView) UiHelper.activity.findViewById(R.id.storyTitle);
			TextView authorName = (TextView) UiHelper.activity.findViewById(R.id.storyAuthor);
			// setLetterSpacing needs API 21. Older devices widen the text with setTextScaleX
			// instead.
			if (Build.VERSION.SDK_INT >= 21) {
				authorName.setLetterSpacing(0.1f);
			}
			else {
				authorName.setTextScaleX(1.2f);
			}


			TextView readCount = (TextView) UiHelper.activity.findViewById(R.id.storyReads);
			TextView description = (TextView) UiHelper.activity.findViewById(R.id.storyDescription);
			TextView episodeFlag = (TextView) UiHelper.activity.findViewById(R.id.storyEpisode);
			ImageView storyReadCountImg = (ImageView) UiHelper.activity.findViewById(R.id.storyReadCountImg);

			Button audioExistsIndicator = (Button) UiHelper.activity.findViewById(R.id.audioExistsIndicator);
			Button audioToggle = (Button) UiHelper.activity.findViewById(R.id.audioToggle);
			audioExistsIndicator.setVisibility(View.INVISIBLE);
			audioToggle.setVisibility(View.INVISIBLE);

			if(currentStory.getAudioSoundFileUrl()!=null){
				audioExistsIndicator.setVisibility(View.VISIBLE);
			}

			if (currentStory.isEpisodical()) {
				episodeFlag.setPaintFlags(episodeFlag.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				episodeFlag.setText(UiHelper.activity.getString(R.string.episode_of, currentStory.getEpisodeIndex(), currentStory.getEpisodeCount()));
				episodeFlag.setVisibility(View.VISIBLE);
			}
			else {
				episodeFlag.setVisibility(View.GONE);
			}

			storyTitle.setText(currentStory.getSeriesTitle());
			authorName.setText(currentStory.getAuthor());
			readCount.setText(NumberAbbreviation.format(currentStory.getReadCount()));
			description.setText(currentStory.getDescription());

			if (currentStory != null && currentStory.getUrl() != null && !currentStory.getUrl().isEmpty() && storyImage != null) {
				RequestOptions options = new RequestOptions()
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL);

				Glide.with(UiHelper.activity).load(currentStory.getUrl())
						.apply(options)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(storyImage);
			}

			if (animate) {
				Animation anim = AnimationUtils.loadAnimation(UiHelper.activity, R.anim.bottom_up);
				storyCover.startAnimation(anim);
			}

			storyCover.setVisibility(View.VISIBLE);
			messages = Message.getMessagesByStoryId(currentStory.getId());

			if (messages.size() > 0) {

				// Opens the story automatically by simulating a tap on the cover image. This
				// happens when no story has been read yet or story mode is on.
				if (ConfigHelper.countReadStory <= 0 || ConfigHelper.isStoryMode(UiHelper.activity)) {
					ConfigHelper.setCountMessageShowed(UiHelper.activity);

					try {
						storyImage.performClick();
					} catch(NullPointerException e) {
						MiscHelper.debug(e.getMessage());
					}

				}

				SocialHelper.retrieveUserMetadata(currentStory.getObjectId());

				UiHelper.hideSpinner();
			} else {
				// A stored story without messages is dropped. Since storyId still holds its id,
				// the background fetch loads the same story and its messages again.
				Story.deleteStoryByOrderId(0, UiHelper.activity);
				getCurrentStoryInBackground();
			}
		}
		else {
			// storyId still holds the last shown id, or null if none. When null, the story comes
			// from the genre list at storiesIndex.
			getCurrentStoryInBackground();
		}
	}

	public static void nextUp() {
		SharedPreferences settings = UiHelper.configActivity.getSharedPreferences("hooked", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Resets the saved reading position of the outgoing story. For a storyId of "abc" the key
		// is "abc_currentMessage".
		editor.putInt(storyId + "_currentMessage", 0);
		editor.apply();

		// Delete the old story
		Story.deleteStoryByOrderId(0, UiHelper.activity);
		// Make the story at position 1 current
		Story.updateNextStoryToCurrent();

		load(true);

		disableTouchNextUp = false;
	}


	/**
	 * Network work runs on a new thread and every UI change is posted back. If the story's
	 * messages cannot be fetched, the activity is finished. A missing story shows the channel
	 * error and a ParseException shows the internet error.
	 */
	private static void getCurrentStoryInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Refreshes genre from ConfigHelper before the genre list is queried.
				getGenres();

				try {
					ParseObject temp = null;
					if (storyId != null) {
						temp = getStoryByObjectId(storyId);
					} else {
						MiscHelper.debug("Genre: " + genre);
						temp = getStoryFromGenre(genre, storiesIndex, 0);
					}

					if (temp != null) {
						if (Message.fetchMessages(temp)) {
							// Reload the story on the UI thread
							UiHelper.activity.runOnUiThread(new Runnable() {
								public void run() {
									if (!UiHelper.activity.isFinishing()) {
										StoryHelper.load();
									}
								}
							});
						} else {
							// Finish activity as it is empty
							UiHelper.activity.runOnUiThread(new Runnable() {
								public void run() {
									if (!UiHelper.activity.isFinishing()) {
										UiHelper.activity.finish();
									}
								}
							});
						}
					} else {
						UiHelper.showChannelError();
					}
				} catch (ParseException e) {
					MiscHelper.debug("237:ParseException: " + e.getMessage());
					UiHelper.showInternetError();
				}
			}
		}).start();
	}

	/**
	 * Fills order id 1 only when no next story is stored locally. With showUI the next-story
	 * layout is shown first and its returned story is used for that check. A thread that finds
	 * another fetch running skips the fetch rather than waiting. Only the thread that claimed the
	 * flag clears it.
	 */
	public static void getNextStoryInBackground(final Boolean showUI) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Story nextStory = null;

				if (showUI) {
					nextStory = UiHelper.showNextMessageLayout();
				} else {
					nextStory = Story.getNextStory();
				}

				boolean claimed = false;
				synchronized (StoryHelper.class) {
					if (!runningNextStoryThread) {
						runningNextStoryThread = true;
						claimed = true;
					}
				}
				if (claimed) {

					if (nextStory == null) {
						try {
							// A non-final episode keeps the index, because getStoryFromGenre then
							// asks for the next episode instead. Example: a standalone story with
							// storiesIndex 0 makes this fetch genre position 1.
							if (currentStory != null && (!currentStory.isEpisodical() || currentStory.isFinalEpisode())) {
								storiesIndex++;
							}

							MiscHelper.debug("getNextStoryInBackground storiesIndex: " + storiesIndex);
							ParseObject temp = getStoryFromGenre(genre, storiesIndex, 1);

							if (temp != null) {
								Message.fetchMessages(temp);

								if (showUI) {
									// Called again once the fetched story and messages are stored,
									// so the layout can show them.
									UiHelper.showNextMessageLayout();
								}
							} else if (showUI) {
								UiHelper.showChannelError();
							}
						} catch (ParseException e) {
							if (showUI) {
								MiscHelper.debug("294:ParseException: " + e.getMessage());
								UiHelper.showInternetError();
							}
						}
					}

					synchronized (StoryHelper.class) {
						runningNextStoryThread = false;
					}
				}
			}
		}).start();
	}

	private static void getGenres() {
		// Persists ConfigHelper.genreId under "genre", the key that load reads back.
		genre = ConfigHelper.genreId;
		SharedPreferences settings = UiHelper.configActivity.getSharedPreferences("hooked", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("genre", genre);
		editor.apply();
	}


	/**
	 * Resolves a uid through the "retrieveStory" cloud function. Returns null when no story comes
	 * back or the call throws.
	 */
	public static String getObjectIdByUid(String uid) {
		String objectId = null;

		try {
			Map<String, Object> params = new HashMap<>();
			params.put("story", uid);

			HashMap<String, ParseObject> response = ParseCloud.callFunction("retrieveStory", params);

			ParseObject result = response.get("story");

			if (result != null) {
				objectId = result.getObjectId();
			}

		} catch (ParseException e) {
			MiscHelper.debug(e.getMessage());
		}

		return objectId;
	}

	private static ParseObject getStoryByObjectId(String objectId) throws ParseException {
		ParseQuery query = ParseQuery.getQuery("Story");

		// Answers from the Parse query cache when possible and goes to the network only on a miss.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		ParseObject result = query.get(objectId);

		if (result != null) {
			Story insertStory = new Story(result);
			insertStory.setOrderId(0);
			insertStory.setChannelId(genre);

			loadStoryImage(insertStory.getUrl());

			// The local id from save() is put on the ParseObject before it goes to
			// Message.fetchMessages.
			result.put("storyId", insertStory.save());

			// One has been put in first position. If it exists, remove the story in the second position
			Story.deleteStoryByOrderId(1, UiHelper.activity);
		}

		return result;
	}


	/**
	 * Loads the cover into storyImage early on the UI thread, and only while MainActivity is on
	 * screen and not finishing.
	 */
	private static void loadStoryImage(final String url) {
		try {
			if (url != null && !url.isEmpty()) {
				UiHelper.activity.runOnUiThread(new Runnable() {
					public void run() {
						if (!UiHelper.activity.isFinishing() && UiHelper.activity.getClass() == MainActivity.class) {
							ImageView storyImage = (ImageView) UiHelper.activity.findViewById(R.id.storyImage);
							if (storyImage != null) {
								RequestOptions options = new RequestOptions()
										.centerCrop()
										.diskCacheStrategy(DiskCacheStrategy.ALL);

								Glide.with(UiHelper.activity).load(url)
										.apply(options)
										.transition(DrawableTransitionOptions.withCrossFade())
										.into(storyImage);
							}
						}
					}
				});
			}
		} catch (ClassCastException e) {

		}
	}



	private static ParseObject getNextEpisode(final Story currentStory) {
		Map<String, Object> params = new HashMap<>();

		SharedPreferences settings = UiHelper.activity.getSharedPreferences("hooked", 0);
		String language = settings.getString("language", "en");

		// The cloud function "retrieveSubsequentUnreadStory" receives the default channel, the
		// current story's uid and the saved language, which defaults to "en". Errors are logged
		// and turned into a null result.
		params.put("channelUID", ConfigHelper.getDefaultChannel(UiHelper.activity));
		params.put("currentStory", currentStory.getUid());
		params.put("language", language);

		MiscHelper.debug("getNextEpisode params " + params.toString());
		try {
			HashMap<String, ParseObject> response = ParseCloud.callFunction("retrieveSubsequentUnreadStory", params);

			ParseObject result = response.get("story");

			return result;
		} catch (ParseException e) {
			MiscHelper.debug("getNextEpisode new excepition " + e.getMessage());
		}

		return null;
	}


	/**
	 * Fetches a story, saves it under the given order id and loads its image. For order 1 after a
	 * non-final episode, the next episode is tried first. If there is none, the fallback is genre
	 * position storiesIndex+1, because the index was not advanced in that case. Example:
	 * storiesIndex 2 on episode 3 of 5 falls back to position 3. Every other call uses position
	 * storiesIndex.
	 */
	private static ParseObject getStoryFromGenre(String genre, int storiesIndex, int orderId) throws ParseException {
		ParseObject result = null;
		MiscHelper.debug("storiesIndex: " + storiesIndex);

		if (orderId == 1 && currentStory != null && currentStory.isEpisodical() && !currentStory.isFinalEpisode()) {
			result = getNextEpisode(currentStory);
			if (result == null) {
				result = DashboardHelper.getStoryByGenre(genre, storiesIndex+1);
			}
		}
		else {
			result = DashboardHelper.getStoryByGenre(genre, storiesIndex);
		}

		if (result != null) {
			Story insertStory = new Story(result);
			insertStory.setOrderId(orderId);
			insertStory.setChannelId(genre);

			loadStoryImage(insertStory.getUrl());

			result.put("storyId", insertStory.save());
		}

		return result;
	}
}
