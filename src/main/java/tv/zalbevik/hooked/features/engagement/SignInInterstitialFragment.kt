/*
 * Reuses the sign-in fragment's behaviour with its own interstitial layout. Creating the view
 * records the signup-shown event and writes the SHOW_SIGNIN_INTERSTITIAL flag as false.
 */
package tv.zalbevik.hooked.features.engagement

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.koin.android.ext.android.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.features.account.SignInFragment

/**
 * Preference key for a boolean that this fragment sets to false.
 */
const val SHOW_SIGNIN_INTERSTITIAL = "showSignInInterstitial"

class SignInInterstitialFragment : SignInFragment() {

    private val preferences: SharedPreferences by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_sign_in_interstitial, container, false)

        analytics.trackSignupShown()
        // commit() writes synchronously and blocks until the value is stored, unlike apply(). This
        // runs every time the view is created.
        preferences.edit().putBoolean(SHOW_SIGNIN_INTERSTITIAL, false).commit()

        return view
    }
}
