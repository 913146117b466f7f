/*
 * Sign-in entry screen. It closes itself once UserHelper reports registration complete and records
 * a completed login. The sign-in button makes sure a current user exists, logging in anonymously
 * if needed. It then opens RegisterChoiceActivity when no email is on record, or just closes. The
 * close button records a canceled login, and help opens HelpActivity sliding up from the bottom.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.parse.ParseUser;

import org.koin.java.KoinJavaComponent;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.analytics.AmplitudeAnalytics;
import tv.zalbevik.hooked.helpers.UserHelper;

public class SignInActivity extends Activity {
    private AmplitudeAnalytics amplitudeAnalytics = KoinJavaComponent.get(AmplitudeAnalytics.class);


    // Lifecycle functions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so finishing registration in a screen opened
        // from here closes this one too. A NullPointerException from the name lookup is swallowed
        // so finish still runs.
        if (UserHelper.isUserRegisterComplete()) {
            try {
                amplitudeAnalytics.trackLoginCompleted(ParseUser.getCurrentUser().getString("fullName"));
            } catch(NullPointerException e) {}        
            finish();
        }
    }


    // Event handlers

    public void signInClick(View v) {
        if (ParseUser.getCurrentUser() == null) {
            UserHelper.anonymousLogin(getApplicationContext());
        }

        if (!UserHelper.isEmailExist()) {
            startRegisterChoice();
        } else {
            finish();
        }
    }

    public void startRegisterChoice() {
        Intent intent = new Intent(this, RegisterChoiceActivity.class);
        startActivity(intent);
    }

    public void closeClick(View v) {
        amplitudeAnalytics.trackLoginCanceled(getClass().getSimpleName());
        finish();
    }

    public void showHelp(View v) {        
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("type", "Help");
        startActivity(intent);
        overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change);
    }
}
