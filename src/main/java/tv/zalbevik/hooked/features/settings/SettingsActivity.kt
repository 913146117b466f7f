package tv.zalbevik.hooked.features.settings

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import tv.zalbevik.hooked.features.abtests.ABTest

/**
 * The old discover channel list's "AB Test" screen: each split test and whether this user is in it.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = ABTest.getABTestsStatus(this@SettingsActivity).entries.joinToString("\n") { "${it.key}: ${it.value}" }
        })
    }
}
