/*
 * Shows the episodes of one story in a list and, when one is tapped, makes it the current story
 * and opens it. onCreate reads the "storyId" extra, binds itemArray to the adapter and calls
 * searchStories, which loads episodes on a background thread and hands them to the UI thread to
 * fill itemArray and toggle the empty-state icon and spinner. The click listener reads from that
 * same adapter, so taps act only on episodes already loaded.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.adapters.SearchAdapter;
import tv.zalbevik.hooked.features.story.StoryActivity;
import tv.zalbevik.hooked.features.story.StoryHelper;
import tv.zalbevik.hooked.helpers.EpisodesHelper;
import tv.zalbevik.hooked.models.Story;

import static tv.zalbevik.hooked.features.story.StoryActivityKt.STORY_UID_EXTRA;

public class EpisodesActivity extends Activity {

	/**
	 * Backing list owned by listSearchAdapter; it is only changed on the UI thread, and the
	 * adapter is notified right after.
	 */
	public ArrayList<Story> itemArray;
	public SearchAdapter listSearchAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes);

		String objectId = getIntent().getStringExtra("storyId");

		itemArray = new ArrayList<Story>();
		listSearchAdapter = new SearchAdapter(this, itemArray);
		
		ListView listStories = (ListView)findViewById(R.id.listStories);
		listStories.setAdapter(listSearchAdapter);
		listStories.setOnItemClickListener(storyClickListener);

		searchStories(objectId);
	}
	
	public void searchStories(final String objectId) {
		// Set progress spinner
		ProgressBar spinner = (ProgressBar)findViewById(R.id.searchProgressBar);
		spinner.setVisibility(View.VISIBLE);

		// Do search
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Runs off the main thread: both the lookup of the story by id and the episode
				// fetch happen here, before any view is touched.
				final ArrayList<Story> stories =  EpisodesHelper.getEpisodes(Story.getStoryById(objectId));
				
                // Update the views on the UI thread
                runOnUiThread(new Runnable() {                    
                	public void run() {
                		// Show search icon or not
                		ImageView imageSearch = (ImageView)findViewById(R.id.imageSearch);
                		// An empty result shows the search icon as an empty-state marker; one or
                		// more episodes hide it.
                		if (stories.size() > 0) {
                    	    imageSearch.setVisibility(View.INVISIBLE);
                		} else {
                    	    imageSearch.setVisibility(View.VISIBLE);
                		}

						try {
							// Appends rather than replaces, so a second call would add to the
							// episodes already listed.
							itemArray.addAll(stories);
	                		listSearchAdapter.notifyDataSetChanged();
	                		
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
						}

						// Hide spinner
						ProgressBar spinner = (ProgressBar)findViewById(R.id.searchProgressBar);
						spinner.setVisibility(View.INVISIBLE);
                	}
                });
			}
		});
        t.start();
	}

	// Listen to clicks on story in search results
	private AdapterView.OnItemClickListener storyClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// go to story
			if (listSearchAdapter.getCount() >= position) {
				Story story = listSearchAdapter.getItem(position);
				StoryHelper.Companion.setStoryReload(true);

				Story currentStory = Story.getCurrentStory();
				if (story != null) {
					// If it's a new story
					if (currentStory == null || story.getObjectId() == null || currentStory.getObjectId() == null
							|| !story.getObjectId().equals(currentStory.getObjectId())
					) {
						// A different story, or a missing id on either side, replaces the entry at
						// order 0 with the tapped story; tapping the current story keeps its saved
						// entry.
						Story.deleteStoryByOrderId(0, EpisodesActivity.this);
						story.setOrderId(0);
						story.save();
					}

					// Delete children
					Story.deleteStoryByOrderId(1, EpisodesActivity.this);
					// Load only the selected story
					Intent intent = new Intent(EpisodesActivity.this, StoryActivity.class);
					intent.putExtra(STORY_UID_EXTRA, story.getUid());
					intent.putExtra("storiesIndex", StoryHelper.Companion.getStoriesIndex());
					intent.putExtra("finish", 1);
					// The result intent carries the same extras as the launch, so a caller waiting
					// for a result also receives the chosen story.
					setResult(700, intent);

					finish();
					startActivity(intent);

					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		}
	};

	public void backToTheParent(View v) {
		finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }
	
}
