package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.helpers.UserHelper;

/**
 * How to sign in, started by SignInActivity: a new account with the registration form, or an
 * existing one by its email and then its password. It closes once registration is complete.
 */
public class RegisterChoiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_choice);

        findViewById(R.id.registerBtn).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterManuallyActivity.class)));
        findViewById(R.id.loginBtn).setOnClickListener(v -> {
            String email = ((EditText) findViewById(R.id.inputEmail)).getText().toString();
            startActivity(new Intent(this, RegisterPasswordActivity.class).putExtra("email", email));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UserHelper.isUserRegisterComplete()) {
            finish();
        }
    }
}
