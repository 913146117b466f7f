/*
 * Asks the user to accept mature content. Accepting returns result code 921 to the caller, while
 * closing finishes without setting a result.
 */
package tv.zalbevik.hooked.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tv.zalbevik.hooked.R;

public class MatureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mature);
    }

    public void matureAccept(View view){
        Intent returnIntent = new Intent();
        setResult(921,returnIntent);
        finish();
    }

    public void close(View view){
        finish();
    }
}
