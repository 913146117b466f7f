/*
 * Signs an existing user in with email and password, using the email passed in the intent.
 * loginByEmail shows the progress overlay, waits one second, then calls the auth_login_with_email
 * cloud function. A returned session token goes to ParseUser.becomeInBackground, which sets the
 * current user; the user is then bound to the installation and the screen closes. forgotPassword
 * asks the server to send a reset email for the same address. onResume closes the screen whenever
 * UserHelper reports registration complete, and every failure path hides the overlay and shows an
 * alert.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

import org.koin.java.KoinJavaComponent;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.analytics.AmplitudeAnalytics;
import tv.zalbevik.hooked.helpers.MiscHelper;
import tv.zalbevik.hooked.helpers.UiHelper;
import tv.zalbevik.hooked.helpers.UserHelper;

public class RegisterPasswordActivity extends Activity {
    private View progressOverlay;
    private EditText inputPassword;
    /**
     * Address from the "email" extra read in onCreate; it is null if the extra is absent and is
     * sent as is to both cloud functions.
     */
    private String email;
    private AmplitudeAnalytics amplitudeAnalytics = KoinJavaComponent.get(AmplitudeAnalytics.class);
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread for an Activity.
     */
    private Handler formCheckHandler = new Handler();


    // Lifecycle functions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_password);

        // View.
        progressOverlay = findViewById(R.id.progress_overlay);
        inputPassword = (EditText)findViewById(R.id.inputPassword);
        email = getIntent().getStringExtra("email");
        // The forgot-password hint is made visible only when this flag is true; otherwise it keeps
        // the visibility set in the layout.
        Boolean wasCreatedWithoutPassword = getIntent().getBooleanExtra("wasCreatedWithoutPassword", false);
        if (wasCreatedWithoutPassword) {
            TextView textHintForgotPassword = findViewById(R.id.textHintForgotPassword);
            textHintForgotPassword.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so registration finished in another flow also
        // closes this screen.
        if (UserHelper.isUserRegisterComplete()) {
            finish();
        }
    }


    // User functions

    public void loginByEmail(View v) {
        final String password = inputPassword.getText().toString();
        // Empty input returns without feedback and without any request.
        if (password.isEmpty()) {
            return;
        }

        // The overlay fades to 0.4 alpha over 300 ms and stays visible until one of the callbacks
        // below sets it back to GONE.
        UiHelper.animateView(progressOverlay, View.VISIBLE, 0.4f, 300);
        // The request is posted 1000 ms later, after the overlay animation has run; the password
        // is captured as a final local for the runnable.
        formCheckHandler.postDelayed(new Runnable() {
            public void run() {
                // Get the sessionToken to log in on behalf of the user
                HashMap<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);

                // Issue a cloud function to log in a user.
                // The server trades email and password for a session token. A null token is
                // reported as an unknown login error.
                ParseCloud.callFunctionInBackground("auth_login_with_email", params, new FunctionCallback<String>() {
                    public void done(String sessionToken, ParseException e) {
                        // On a server error the overlay is hidden, the message and code are
                        // logged, a failed login is recorded under this class's simple name, and
                        // the server message is shown.
                        if (e != null) {
                            MiscHelper.debug("auth_login_with_email:" + e.getMessage() + " code: " + e.getCode());
                            UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                            amplitudeAnalytics.trackLoginFailed(e.getMessage(),
                                    RegisterPasswordActivity.this.getClass().getSimpleName());
                            UiHelper.showAlertDialog(e.getMessage(), RegisterPasswordActivity.this);
                            return;
                        }
                        MiscHelper.debug("sessionToken: " + sessionToken);
                        if (sessionToken != null) {
                            // Use the returned session token to log the user in.
                            // Set callbacks to handle the result or errors.
                            ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
                                public void done(ParseUser user, ParseException e) {
                                    // The overlay is hidden on both outcomes of
                                    // becomeInBackground.
                                    UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                                    if (user != null) {
                                        // A NullPointerException from the analytics call is
                                        // caught, so a missing name never skips the binding and
                                        // finish below.
                                        try {
                                            amplitudeAnalytics.trackSignupCompleted(user.getString("fullName"));
                                        } catch (NullPointerException ne) {
                                            MiscHelper.debug(ne.getMessage());
                                        }

                                        // Runs only after becomeInBackground has returned a user,
                                        // so the current user is already set when it is bound.
                                        UserHelper.bindCurrentUserToInstallation();
                                        MiscHelper.debug("The current user is now set to user.");

                                        finish();
                                    } else {
                                        UiHelper.showAlertDialog(getString(R.string.login_password_unknown_login_error), RegisterPasswordActivity.this);
                                        MiscHelper.debug("The token could not be validated");
                                        amplitudeAnalytics.trackLoginFailed("The token could not be validated",
                                                "SignInActivity");
                                    }
                                }
                            });
                        } else {
                            // A null token with no exception still hides the overlay and shows the
                            // generic unknown-login-error text.
                            UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
                            UiHelper.showAlertDialog(getString(R.string.login_password_unknown_login_error), RegisterPasswordActivity.this);
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Requests a reset for the stored email with no delay. On success the alert text is formatted
     * with that email, and on failure it shows the server message. The overlay is hidden after
     * either alert.
     */
    public void forgotPassword(View v) {
        UiHelper.animateView(progressOverlay, View.VISIBLE, 0.4f, 300);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        ParseCloud.callFunctionInBackground("auth_request_password_reset", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if (e == null) {
                    UiHelper.showAlertDialog(getString(R.string.login_password_email_sent, email), RegisterPasswordActivity.this);
                } else {
                    MiscHelper.debug("auth_request_password_reset:" + e.getMessage());
                    UiHelper.showAlertDialog(e.getMessage(), RegisterPasswordActivity.this);
                }
                UiHelper.animateView(progressOverlay, View.GONE, 0f, 300);
            }
        });
    }

    public void closeClick(View v) {
        finish();
    }
}
