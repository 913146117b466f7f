/*
 * Shows one of two web pages in an in-app WebView, chosen by the "type" intent extra: the help FAQ
 * in the device language, or the privacy page. The toolbar title is set to match the page, and the
 * back button closes the screen.
 */
package tv.zalbevik.hooked.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import tv.zalbevik.hooked.BuildConfig;
import tv.zalbevik.hooked.R;

public class HelpActivity extends AppCompatActivity {
    public static final String TYPE = "type";
    public static final String HELP_PAGE = "Help";
    public static final String PRIVACY_PAGE = "Privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        WebView webview = findViewById(R.id.webPrivacy);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        getSharedPreferences("hooked",
                Context.MODE_PRIVATE);
        // The device language goes into the FAQ query string. For example, "de" gives FAQ_URL +
        // "/faq?lang=de", and it falls back to "en" only when no language is returned.
        String lang = Locale.getDefault().getLanguage();
        if (lang == null){
         lang = "en";
        }

        // Setting a plain WebViewClient keeps page loads and link taps inside this WebView instead
        // of handing them to an external browser.
        webview.setWebViewClient(new WebViewClient());
        String type = getIntent().getStringExtra(TYPE);
        if(type.equals(HELP_PAGE)) {
            toolbarTitle.setText(getString(R.string.settingshelp_center));
            webview.loadUrl(BuildConfig.FAQ_URL + "/faq?lang=" + lang);
        }
        else if(type.equals(PRIVACY_PAGE)) {
            toolbarTitle.setText(getString(R.string.privacy_toolbar_title));
            webview.loadUrl(BuildConfig.SITE_URL + "/privacy");
        }
    }

    public void backToTheParent(View view) {
        finish();
    }
}
