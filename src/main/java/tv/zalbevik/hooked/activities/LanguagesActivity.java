/*
 * Lets the user pick the app language from a list. The chosen language's ISO code is saved under
 * "language" in the "hooked" preferences, and the screen closes with RESULT_OK so the caller can
 * react. The list and adapter are rebuilt on every resume from Language.getList(), and back
 * navigation uses a custom exit animation.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.adapters.LanguagesAdapter;
import tv.zalbevik.hooked.models.Language;

public class LanguagesActivity extends Activity {

    public LanguagesAdapter listLanguageAdapter;
    public ArrayList<Language> itemArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh list is built on each resume, so entries never pile up across visits. The
        // adapter must hold this same list for the later addAll plus notifyDataSetChanged to show
        // up.
        itemArray = new ArrayList<Language>();
        listLanguageAdapter = new LanguagesAdapter(this, itemArray);
        ListView listView = findViewById(R.id.listLanguages);
        listView.setAdapter(listLanguageAdapter);
        listView.setOnItemClickListener(languageClickListener);

        ArrayList<Language> languages =  Language.getList();
        itemArray.addAll(languages);
        listLanguageAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener languageClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listLanguageAdapter.getCount() >= position) {
                Language language = listLanguageAdapter.getItem(position);
                SharedPreferences settings = getSharedPreferences("hooked",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = settings.edit();
                // apply() saves asynchronously, so the value is in memory at once even before it
                // reaches disk.
                editor.putString("language", language.getIso());
                editor.apply();

                // The result is set before finishing so the calling activity receives RESULT_OK.
                setResult(RESULT_OK);
                backToTheMainActivity();
            }
        }
    };

    public void backToTheParent(View view) {
        backToTheMainActivity();
    }

    public void backToTheMainActivity() {
        finish();
        // Called right after finish() so the closing uses the back animations instead of the
        // default transition.
        overridePendingTransition(R.anim.back_start,R.anim.back_end);
    }

}
