/*
 * Shows a two-column grid of stories for the current genre and pages more in as the user scrolls.
 * reloadMainMenu fills the first page and loadNextDataFromApi appends later ones; both fetch on a
 * new thread and change itemArray and the adapter only inside runOnUiThread blocks, so the list is
 * touched on the UI thread alone. When the genre picker sets GenreHelper.genreReload, onResume
 * clears the list, resets the scroll listener and reloads, and loadGeneration lets pages still in
 * flight be dropped. The profile button opens sign-in or a settings dialog, depending on whether
 * registration is complete.
 */
package tv.zalbevik.hooked.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseUser;

import java.util.ArrayList;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.adapters.StoriesAdapter;
import tv.zalbevik.hooked.features.discover.DiscoverEndlessScrollListener;
import tv.zalbevik.hooked.helpers.AmplitudeHelper;
import tv.zalbevik.hooked.helpers.ConfigHelper;
import tv.zalbevik.hooked.helpers.DashboardHelper;
import tv.zalbevik.hooked.helpers.GenreHelper;
import tv.zalbevik.hooked.helpers.UiHelper;
import tv.zalbevik.hooked.helpers.UserHelper;
import tv.zalbevik.hooked.models.Genre;
import tv.zalbevik.hooked.models.Story;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Calls onLoadMore from its scroll handling; onResume calls resetState on it after clearing
     * the list so that paging starts over.
     */
    private DiscoverEndlessScrollListener scrollListener;
    /**
     * Backing list for the grid; every change to it is made on the UI thread and followed by a
     * notify call on listStoriesAdapter.
     */
    public ArrayList<Story> itemArray;
    public StoriesAdapter listStoriesAdapter;
    RecyclerView mRecyclerView;
    static boolean isCreated = false;
    /**
     * Raised by onResume before it clears the list. A page whose UI updates see a different value
     * than when it started is dropped. Read and written on the UI thread only.
     */
    static int loadGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        isCreated = true;
        UiHelper.init(this);
        ConfigHelper.refreshConfig();

        mRecyclerView = (RecyclerView) findViewById(R.id.discoverGrid);
        // Sets the colum number
        StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(sglm);

        itemArray = new ArrayList<>();
        // itemArray is handed to the adapter once here; later loads change itemArray and notify
        // the adapter, and no other list is ever set on it.
        listStoriesAdapter = new StoriesAdapter(UiHelper.activity, itemArray);
        mRecyclerView.setAdapter(listStoriesAdapter);

        scrollListener = new DiscoverEndlessScrollListener(sglm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page value from the listener is passed on unchanged as the offset argument.
                loadNextDataFromApi(page);
            }
        };
        // Adds the scroll listener to RecyclerView
        mRecyclerView.addOnScrollListener(scrollListener);

        // Loads only the first page; later pages come from scrolling.
        reloadMainMenu();
    }

    public void disableTouch(View view) {
        return;
    }

    public void showGenres(View view) {
        Intent myIntent = new Intent(this, GenreActivity.class);
        this.startActivity(myIntent);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    public void showSignIn(View view) {
        // Users whose registration is not complete go to sign-in; everyone else gets a settings
        // dialog.
        if (!UserHelper.isUserRegisterComplete()) {
            AmplitudeHelper.trackLoginInitiated(getClass().getSimpleName());
            Intent myIntent = new Intent(this, SignInActivity.class);
            this.startActivity(myIntent);
        } else {
            // Item order matters to the click handler below: index 0 edits the profile, 1 logs
            // out, 2 cancels.
            CharSequence colors[] = new CharSequence[]{getString(R.string.settingsedit_profile), getString(R.string.settingslogout), getString(R.string.edit_profile_edit_picture_cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.settingstitle));
            builder.setItems(colors, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Opens RegisterManuallyActivity in edit mode, prefilled from the current
                        // Parse user's first name, last name, username and email.
                        Intent intent = new Intent(DashboardActivity.this, RegisterManuallyActivity.class);
                        ParseUser user = ParseUser.getCurrentUser();
                        intent.putExtra("first_name", user.getString("firstName"));
                        intent.putExtra("last_name", user.getString("lastName"));
                        intent.putExtra("name", user.getUsername());
                        intent.putExtra("email", user.getEmail());
                        intent.putExtra("edit", true);
                        startActivity(intent);
                    } else if (which == 1) {
                        UserHelper.logout(getApplicationContext());
                        // After logout the profile button goes back to the default emoji image.
                        ImageView profileButton = (ImageView) findViewById(R.id.profileButton);
                        profileButton.setImageResource(R.drawable.btn_profile_emoji);
                    } else if (which == 2) {
                        dialog.cancel();
                    } else {
                        dialog.cancel();
                    }
                }
            });
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the dashboard shows the current profile picture.
        if (UserHelper.isUserRegisterComplete()) {
            final ImageView profileButton = (ImageView) findViewById(R.id.profileButton);
            UserHelper.loadProfileImage(this, profileButton, "Small");
        }

        UiHelper.init(this);
        // The flag is cleared only after the reload has started, so each change triggers one
        // reload.
        if (GenreHelper.genreReload) {
            // Raised before the clear, so any page still loading in loadNextDataFromApi drops its
            // UI updates instead of writing into the emptied list.
            loadGeneration++;
            itemArray.clear();
            listStoriesAdapter.notifyDataSetChanged();
            // Without this the listener would keep counting pages from the old list.
            scrollListener.resetState();
            reloadMainMenu();

            GenreHelper.genreReload = false;
        }
    }

    /**
     * Fetches the first 10 stories (offset 0) on a background thread and changes views only
     * through runOnUiThread. A type-1 genre uses ConfigHelper.genreId and shows the genre label.
     * Every other type uses "Zalbevik" and shows the genres button. If there is no current
     * genre, nothing loads and the loading layout stays visible.
     */
    public void reloadMainMenu() {
        // The loading layout is hidden only by the last UI block, after the stories arrive.
        UiHelper.showLoadingLayout();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("MainMenu", "reload...");
                // Runs on the background thread; the genre lookup and the fetches below block
                // here, not on the UI thread.
                final Genre currentGenre = GenreHelper.getCurrentGenre();
                if (currentGenre != null) {
                    // Views are only looked up here; they are changed inside the UI-thread blocks.
                    final RelativeLayout genreLabel = (RelativeLayout) findViewById(R.id.genreLabel);
                    final ImageButton showGenresButton = (ImageButton) findViewById(R.id.showGenresButton);
                    ArrayList<Story> stories = new ArrayList<>();
                    if (currentGenre.getType() == 1) {
                        // For type 1 the header update is posted before the fetch, so the genre
                        // label can appear while stories load.
                        UiHelper.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showGenresButton.setVisibility(View.INVISIBLE);
                                TextView genreName = (TextView) findViewById(R.id.genreName);
                                genreName.setText(currentGenre.getTitle(UiHelper.activity));

                                Resources resources = UiHelper.activity.getResources();
                                // Resources are found by name: for a genre id of 7 the background
                                // is drawable genre_7 and the text color is color font_genre_7.
                                final String resourceNameBackground = "genre_" + currentGenre.getId();
                                final String resourceNameFont = "font_" + resourceNameBackground;
                                final int resourceIdImg = resources.getIdentifier(resourceNameBackground, "drawable",
                                        UiHelper.activity.getPackageName());
                                final int resourceIdFont = resources.getIdentifier(resourceNameFont, "color",
                                        UiHelper.activity.getPackageName());
                                genreName.setBackgroundResource(resourceIdImg);
                                genreName.setTextColor(ContextCompat.getColor(UiHelper.activity, resourceIdFont));

                                genreLabel.setVisibility(View.VISIBLE);
                            }
                        });
                        // Asks for 10 stories from offset 0 using the saved genre id.
                        stories = DashboardHelper.getStoriesByGenre(ConfigHelper.genreId, 10, 0);
                    } else {
                        stories = DashboardHelper.getStoriesByGenre("Zalbevik", 10, 0);
                        UiHelper.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                genreLabel.setVisibility(View.INVISIBLE);
                                showGenresButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // save Story to ArrayList
                    final ArrayList<Story> finalStories = stories;
                    // Posted after the header block from the same thread, so on the UI thread it
                    // runs after the header has been set.
                    UiHelper.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appends rather than replaces; onResume clears itemArray before
                            // calling this method again.
                            for (int i = 0; i < finalStories.size(); i++) {
                                itemArray.add(finalStories.get(i));
                            }
                            listStoriesAdapter.notifyDataSetChanged();
                            UiHelper.hideLoadingLayout();
                        }
                    });
                }
            }
        }).start();
    }


    public void loadNextDataFromApi(final int offset) {
        // Captured when the load is requested; each UI block below compares against it and does
        // nothing once onResume has started a new reload.
        final int generation = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Captured on the UI thread before the loading row is added, so the row and the new
                // page both start at this index. With 20 items the row goes to 20, then the page fills 20 to 29.
                final int[] position = new int[1];
                // adding Loading screen to listView
                final Story story = new Story();
                // A type-2 story is the placeholder row shown while the page loads.
                story.setType(2);

                UiHelper.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale load skips adding the row, and the later blocks skip too, since
                        // loadGeneration only grows.
                        if (generation != loadGeneration) {
                            return;
                        }
                        try {
                            position[0] = itemArray.size();
                            itemArray.add(story);
                            listStoriesAdapter.notifyItemRangeInserted(position[0], 1);
                        } catch (ArrayIndexOutOfBoundsException exception) {
                            exception.printStackTrace();
                        }
                    }
                });

                // Same genre choice as reloadMainMenu: type 1 uses ConfigHelper.genreId, any other
                // type uses Zalbevik, 10 stories from the given offset.
                final Genre currentGenre = GenreHelper.getCurrentGenre();
                ArrayList<Story> stories = new ArrayList<>();
                if (currentGenre.getType() == 1) {
                    stories = DashboardHelper.getStoriesByGenre(ConfigHelper.genreId, 10, offset);
                } else {
                    stories = DashboardHelper.getStoriesByGenre("Zalbevik", 10, offset);
                }

                final ArrayList<Story> finalItems = stories;
                // The three blocks are posted from one thread in order, so the row is added, then
                // removed, then replaced by the page, and position[0] is set before it is read
                // here.
                UiHelper.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loadGeneration) {
                            return;
                        }
                        try {
                            // Removes the placeholder only if the list still reaches its index.
                            if (itemArray.size() > position[0]) {
                                itemArray.remove(position[0]);
                                listStoriesAdapter.notifyItemRemoved(position[0]);
                            }
                        } catch (ArrayIndexOutOfBoundsException exception) {
                            exception.printStackTrace();
                        }
                    }
                });

                final int count = finalItems.size();
                UiHelper.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loadGeneration) {
                            return;
                        }
                        try {
                            // save Story to ArrayList
                            itemArray.addAll(finalItems);
                            listStoriesAdapter.notifyItemRangeInserted(position[0], count);
                        } catch (ArrayIndexOutOfBoundsException exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }
}
