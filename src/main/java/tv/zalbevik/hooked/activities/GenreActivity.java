/*
 * Lists genres for the user to pick and stores the choice in ConfigHelper and in the hooked shared
 * preferences. Each resume shows the saved language, blurs a capture of the dashboard behind the
 * list, and starts loading genres on a background thread if they are not loaded or loading yet.
 * Picking a new ordinary genre, or returning OK from the language picker, sets
 * GenreHelper.genreReload, which the dashboard checks on its own resume. Help and search items
 * open other screens instead, and search returning OK also closes this picker.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.adapters.GenreAdapter;
import tv.zalbevik.hooked.helpers.ConfigHelper;
import tv.zalbevik.hooked.helpers.DashboardHelper;
import tv.zalbevik.hooked.helpers.GenreHelper;
import tv.zalbevik.hooked.helpers.MiscHelper;
import tv.zalbevik.hooked.helpers.UiHelper;
import tv.zalbevik.hooked.models.Genre;
import tv.zalbevik.hooked.models.Language;

public class GenreActivity extends Activity {

    /**
     * Filled once from GenreHelper.getGenres; listGenresAdapter shows this list.
     */
    public ArrayList<Genre> itemArray;
    public GenreAdapter listGenresAdapter;
    /**
     * Stays true once the first load starts, so a quick second resume cannot start another thread
     * before init has set listGenresAdapter.
     */
    private boolean genresLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final TextView languagesButton = (TextView) findViewById(R.id.languagesButton);
        final ImageView flagIcon = (ImageView) findViewById(R.id.imageViewLng);
        final SharedPreferences prefs = getSharedPreferences("hooked", MODE_PRIVATE);
        // Read on every resume, default en, so a change made on the languages screen shows on
        // return.
        Language language = Language.getLanguageByIso(prefs.getString("language", "en"));
        languagesButton.setText(language.getName());
        flagIcon.setImageDrawable(language.getIcon(this));

        if (listGenresAdapter == null && !genresLoading) {
            genresLoading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }).start();
        }

        try {
            // The root view comes from UiHelper.activity, not this activity; the catch covers
            // UiHelper.activity being null.
            View rootView = UiHelper.activity.findViewById(R.id.dashboard_parent_view);
            ImageView img = (ImageView) findViewById(R.id.imageBg);
            if (rootView != null && img != null) {
                // Blurs a capture of that view into imageBg at radius 30 with sampling 8; the
                // overlay color has alpha 0, so it adds no tint.
                Blurry.with(this).radius(30).sampling(8).color(Color.argb(0, 0, 0, 0)).async()
                        .capture(rootView)
                        .into(img);
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    public void backToTheParent(View view) {
        backToTheMainActivity();
    }

    /**
     * Runs on the background thread started in onResume: adapter setup and list changes are posted
     * to the UI thread, while getGenres blocks here.
     */
    public void init() {

        itemArray = new ArrayList<>();
        listGenresAdapter = new GenreAdapter(this, itemArray);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView listGenres = (ListView) findViewById(R.id.listGenres);
                listGenres.setAdapter(listGenresAdapter);
                listGenres.setOnItemClickListener(genreClickListener);
            }
        });

        // get Genres
        final List<Genre> retrievedGenres;
        retrievedGenres = GenreHelper.getGenres();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // save Genres to ArrayList
                itemArray.addAll(retrievedGenres);
                listGenresAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the search screen; an OK result closes this picker as well.
        if (requestCode == 1001) {
            MiscHelper.debug("1001");
            if (resultCode == Activity.RESULT_OK) {
                this.finish();
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences prefs = UiHelper.configActivity.getSharedPreferences("hooked", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // Zeroing genreLastUpdate and raising genreReload after a language change makes
                // the dashboard reload on its next resume.
                edit.putLong("genreLastUpdate", 0);
                edit.apply();
                MiscHelper.debug("genre reload?");
                GenreHelper.genreReload = true;
            }
        }
    }

    private AdapterView.OnItemClickListener genreClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listGenresAdapter.getCount() >= position) {
                Genre itemValue = listGenresAdapter.getItem(position);
                // Type 4 opens HelpActivity with the item's name and closes the picker. Type 3
                // opens search and waits for result 1001. Any other type selects a genre.
                if (itemValue.getType() == 4) {
                    Intent myIntent = new Intent(UiHelper.activity, HelpActivity.class);
                    myIntent.putExtra("type", itemValue.getName());
                    GenreActivity.this.startActivity(myIntent);
                    GenreActivity.this.overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change);

                    GenreActivity.this.finish();
                } else if (itemValue.getType() == 3) {
                    Intent intent1 = new Intent(UiHelper.activity, SearchActivity.class);
                    GenreActivity.this.startActivityForResult(intent1, 1001);
                    GenreActivity.this.overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change);
                } else {
                    // Only a different genre is saved; picking the current one just closes the
                    // picker with no reload.
                    if (!ConfigHelper.genreId.equals(itemValue.getName())) {
                        SharedPreferences prefs = UiHelper.configActivity.getSharedPreferences("hooked", MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("genreId", itemValue.getName());
                        ConfigHelper.genreId = itemValue.getName();
                        edit.apply();
                        // apply updates the in-memory preferences at once, so this logs the new
                        // id.
                        Log.d("Genred ID", prefs.getString("genreId", "Popular"));

                        GenreHelper.genreReload = true;
                        // Cleared together with setting the reload flag whenever the genre
                        // changes.
                        DashboardHelper.lastGenreStory = null;
                    }
                    GenreActivity.this.backToTheMainActivity();
                }
            }
        }
    };

    public void backToTheMainActivity() {
        this.finish();
        // The transition is set right after finish so the close uses back_start and back_end.
        this.overridePendingTransition(R.anim.back_start, R.anim.back_end);
    }

    public void showLanguages(View view) {
        Intent myIntent = new Intent(this, LanguagesActivity.class);
        // Request 1002 is handled in onActivityResult.
        this.startActivityForResult(myIntent, 1002);
        this.overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change);
    }
}
