/*
 * Runs a text search for stories and lets the user open one. Pressing Done in the search box
 * starts searchStories on a background thread when the text has changed; results from
 * SearchHelper.find are appended to itemArray on the UI thread and shown through SearchAdapter.
 * Two public flags coordinate searches: isLoadingNextThreadRunning marks a search in flight, and
 * cancelThread tells that search to drop its results and rerun with the box's current text.
 * Tapping a result stores it as the story with order id 0, deletes order id 1, finishes with
 * RESULT_OK and opens StoryActivity on it.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.adapters.SearchAdapter;
import tv.zalbevik.hooked.features.story.StoryActivity;
import tv.zalbevik.hooked.features.story.StoryHelper;
import tv.zalbevik.hooked.helpers.SearchHelper;
import tv.zalbevik.hooked.models.Story;

import static tv.zalbevik.hooked.features.story.StoryActivityKt.STORY_UID_EXTRA;

public class SearchActivity extends Activity {
    // Variables

    public boolean isLoadingNextThreadRunning = false;
    /**
     * Set when new text is submitted during a search; the running thread then discards its results
     * and starts another search instead of clearing isLoadingNextThreadRunning.
     */
    public boolean cancelThread = false;
    /**
     * Text of the last search started; a Done press with the same text only hides the keyboard.
     */
    public String currentSearchText = "";

    /**
     * Backing list shared with listSearchAdapter; it is cleared and appended only on the UI
     * thread.
     */
    public ArrayList<Story> itemArray;
    public SearchAdapter listSearchAdapter;


    // Lifecycle functions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        itemArray = new ArrayList<>();
        listSearchAdapter = new SearchAdapter(this, itemArray);

        ListView listStories = findViewById(R.id.listStories);
        listStories.setAdapter(listSearchAdapter);
        listStories.setOnItemClickListener(storyClickListener);

        EditText searchInput = findViewById(R.id.searchInput);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; other actions return false so default handling
                // continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!currentSearchText.equals(v.getText().toString())) {
                        // With no search in flight the list is cleared and a new search starts;
                        // otherwise only cancelThread is set, and the running search restarts
                        // itself with the box's text.
                        if (!isLoadingNextThreadRunning) {
                            itemArray.clear();
                            isLoadingNextThreadRunning = true;
                            cancelThread = false;
                            currentSearchText = v.getText().toString();
                            searchStories(v.getText().toString());
                        } else {
                            cancelThread = true;
                        }
                    }
                    // The keyboard is hidden on every Done press, including repeats of the same
                    // text.
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


    // Search functions

    public void searchStories(String searchString) {
        final String finSearchString = searchString;
        ProgressBar spinner = findViewById(R.id.searchProgressBar);
        spinner.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the size of this list is read on the UI thread below.
                final ArrayList<Story> stories = SearchHelper.find(finSearchString);
                // Results are shown only when no cancel was requested and the activity is not
                // finishing. Example: a search for "cat" is running and the user submits "cats";
                // cancelThread becomes true, so this thread skips the "cat" results and takes the
                // branch below.
                if (!cancelThread && !isFinishing()) {
                    SearchActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView imageSearch = findViewById(R.id.imageSearch);
                            // The placeholder search image shows only when nothing was found.
                            if (stories.size() > 0) {
                                imageSearch.setVisibility(View.INVISIBLE);
                            } else {
                                imageSearch.setVisibility(View.VISIBLE);
                            }
                            // Results are appended; the list was cleared by the Done handler
                            // before this search began.
                            try {
                                itemArray.addAll(stories);
                                listSearchAdapter.notifyDataSetChanged();
                            } catch (ArrayIndexOutOfBoundsException e) { e.printStackTrace(); }
                            ProgressBar spinner = findViewById(R.id.searchProgressBar);
                            spinner.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (!isFinishing()) {
                    // The flag is reset and a new search thread starts with the box's current
                    // text. Returning skips clearing isLoadingNextThreadRunning, and that new
                    // thread clears it when it ends.
                    cancelThread = false;
                    EditText searchInput = findViewById(R.id.searchInput);
                    searchStories(searchInput.getText().toString());
                    return;
                }
                // Also reached when the activity is finishing, so the running flag does not stay
                // set.
                isLoadingNextThreadRunning = false;
            }
        }).start();
    }


    // Event handlers

    // Adapter item click listener.
    private AdapterView.OnItemClickListener storyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adaptor, View v, final int i, long l) {
            if (listSearchAdapter.getCount() >= i) {
                Story story = listSearchAdapter.getItem((int)i);

                StoryHelper.Companion.setStoryReload(true);

                Story currentStory = Story.getCurrentStory();
                if (story != null) {
                    // Order id 0 is replaced when the tapped story differs from the current one or
                    // either id is null; tapping the current story keeps its saved record.
                    if (currentStory == null || story.getObjectId() == null || currentStory.getObjectId() == null || !story.getObjectId().equals(currentStory.getObjectId())) {
                        Story.deleteStoryByOrderId(0, SearchActivity.this);
                        story.setOrderId(0);
                        story.save();
                    }

                    // The record at order id 1 is deleted on every tap, whether or not order id 0
                    // changed.
                    Story.deleteStoryByOrderId(1, SearchActivity.this);

                    Intent intent = new Intent(SearchActivity.this, StoryActivity.class);
                    intent.putExtra(STORY_UID_EXTRA, story.getUid());
                    // The story screen opens at index 0, the slot this tap just filled.
                    intent.putExtra("storiesIndex", 0);

                    // The result is set and this screen finished before StoryActivity starts, so
                    // the caller receives RESULT_OK and this screen is gone from the back stack.
                    SearchActivity.this.setResult(Activity.RESULT_OK,null);
                    SearchActivity.this.finish();

                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        }
    };

    // Event handler: when the user press the back button
    public void backToTheParent (View v) {
        finish();
        // Uses the back animation pair instead of the default transition.
        overridePendingTransition(R.anim.back_start, R.anim.back_end);
    }
}
