/*
 * Settings screen that shows the current language and a data-privacy switch, and stores the switch
 * only when save is tapped. onViewCreated wires the back, language and save controls and seeds the
 * switch from the stored opt-out flag, inverted. setToggle then restyles and slides the yes/no
 * label on each change. onResume refreshes the language name whenever the screen returns.
 * savePrivacyPreference tells Analytics first, writes the flag, then goes back.
 */
package tv.zalbevik.hooked.features.account

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import org.koin.android.ext.android.inject

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.activities.LanguagesActivity
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.models.Language

class EditSettingsFragment : Fragment() {

    private val sharedPreferences: SharedPreferences by inject()
    private val analytics: Analytics by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.edit_settings_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.backBtn).setOnClickListener { activity?.onBackPressed() }

        requireView().findViewById<ConstraintLayout>(R.id.languageLayout).setOnClickListener { openLanguage() }

        requireView().findViewById<TextView>(R.id.save).setOnClickListener { savePrivacyPreference() }

        // The switch is on while the user has not opted out
        val notify = sharedPreferences.getBoolean(DATA_PRIVACY_OPT_OUT, false)
        // A missing flag reads as false, so a fresh install shows the switch on.
        requireView().findViewById<Switch>(R.id.privacySwitch).isChecked = !notify
        // Called by hand because the listener is attached only below, so setting isChecked here
        // does not style the label.
        setToggle(requireView().findViewById<Switch>(R.id.privacySwitch).isChecked)

        requireView().findViewById<Switch>(R.id.privacySwitch).setOnCheckedChangeListener { _, isChecked ->
            setToggle(isChecked)
        }
    }

    override fun onResume() {
        super.onResume()
        // Read here rather than in onViewCreated so a language picked in LanguagesActivity shows
        // on return; a missing key falls back to "en".
        val langIso = sharedPreferences.getString("language", "en")
        val lang = Language.getLanguageByIso(langIso)

        requireView().findViewById<TextView>(R.id.currentLanguage).text = lang.name
    }

    /**
     * Checked shows the yes text in blue at bias 0, and unchecked shows the no text in gray at
     * bias 1.
     */
    private fun setToggle(isChecked: Boolean) {
        if (isChecked) {
            requireView().findViewById<TextView>(R.id.privacySwitchTxt).setText(R.string.yes)
            requireView().findViewById<TextView>(R.id.privacySwitchTxt).setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hooked_blue
                )
            )
            moveLeft(requireView().findViewById(R.id.privacySwitchTxt))
        } else {
            requireView().findViewById<TextView>(R.id.privacySwitchTxt).setText(R.string.no)
            requireView().findViewById<TextView>(R.id.privacySwitchTxt).setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.hooked_medium_gray
                )
            )
            moveRight(requireView().findViewById(R.id.privacySwitchTxt))
        }
    }

    private fun savePrivacyPreference() {
        // Flipping the switch alone stores nothing; this is the only place its state reaches
        // Analytics and preferences.
        if (requireView().findViewById<Switch>(R.id.privacySwitch).isChecked) {
            analytics.optIn()
            // commit() writes synchronously, so the flag is on disk before the screen is popped
            // below.
            sharedPreferences.edit().putBoolean(DATA_PRIVACY_OPT_OUT, false).commit()
        } else {
            analytics.optOut()
            sharedPreferences.edit().putBoolean(DATA_PRIVACY_OPT_OUT, true).commit()
        }
        activity?.onBackPressed()
    }

    private fun openLanguage() {
        activity?.startActivity(Intent(context, LanguagesActivity::class.java))
    }

    /**
     * Clones the current constraints of editSettingsLayout, changes only this view's horizontal
     * bias to 0 so it sits at the start of its horizontal constraints, and applies them back.
     */
    private fun moveLeft(view: View) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.editSettingsLayout))
        constraintSet.setHorizontalBias(view.id, 0.0f)
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.editSettingsLayout))
    }

    /**
     * Same as moveLeft but with bias 1, pushing the view to the end of its horizontal constraints.
     */
    private fun moveRight(view: View) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.editSettingsLayout))
        constraintSet.setHorizontalBias(view.id, 1.0f)
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.editSettingsLayout))
    }
}
