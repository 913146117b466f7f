/*
 * Settings screen whose single account button either logs a registered user out or sends an
 * unregistered one to sign in, with other rows opening help, privacy terms and an editable
 * settings fragment. Logout runs on the io scheduler and delivers results on the main thread.
 * Success notifies the host's LogOutListener, and failure records the exception and offers a retry
 * dialog that calls logout again.
 */
package tv.zalbevik.hooked.features.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.activities.HelpActivity
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.helpers.UiHelper

class SettingsFragment : Fragment() {
    /**
     * Set only in onAttach when the host implements LogOutListener; otherwise it stays null and a
     * successful logout notifies no one.
     */
    private var logOutListener: LogOutListener? = null
    private val authenticationRepository: AuthenticationRepository by inject()
    private val crashlytics = FirebaseCrashlytics.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.fragment_settings, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button's label and action are chosen once here, so a registration change while this
        // view exists does not update them.
        val isUserRegistered = authenticationRepository.isUserRegistered()
        if (isUserRegistered) {
            view?.findViewById<TextView>(R.id.logout)?.text = getString(R.string.settingslogout)
            view?.findViewById<TextView>(R.id.logout)?.setOnClickListener {
                logout()
            }
        } else {
            view?.findViewById<TextView>(R.id.logout)?.text = getString(R.string.sign_up_login)
            view?.findViewById<TextView>(R.id.logout)?.setOnClickListener {
                showSignIn()
            }
        }
        view?.findViewById<ImageView>(R.id.backBtn)?.setOnClickListener {
            activity?.onBackPressed()
        }
        view?.findViewById<TextView>(R.id.help)?.setOnClickListener {
            openHelp()
        }
        view?.findViewById<TextView>(R.id.settings)?.setOnClickListener {
            openSettings()
        }
        view?.findViewById<TextView>(R.id.terms)?.setOnClickListener {
            openTerms()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LogOutListener) {
            logOutListener = context
        }
    }

    /**
     * openHelp and openTerms start the same activity, differing only in the type extra, Help or
     * Privacy.
     */
    private fun openHelp() {
        val intent = Intent(context, HelpActivity::class.java)
        intent.putExtra("type", "Help")
        activity?.startActivity(intent)
    }

    private fun openTerms() {
        val intent = Intent(context, HelpActivity::class.java)
        intent.putExtra("type", "Privacy")
        activity?.startActivity(intent)
    }

    private fun openSettings() {
        val editSettingsFragment = EditSettingsFragment()
        // add keeps this fragment under the new one instead of replacing it; the back-stack entry
        // lets Back pop the edit screen, and the four animations cover enter, exit, pop enter and
        // pop exit.
        parentFragmentManager?.beginTransaction()?.apply {
            setCustomAnimations(
                R.anim.enter_right, R.anim.exit_left, R.anim.enter_left,
                R.anim.exit_right
            )
            add(R.id.container, editSettingsFragment, editSettingsFragment.javaClass.simpleName)
            addToBackStack(editSettingsFragment.javaClass.simpleName)
            commit()
        }
    }

    private fun showSignIn() {
        // The host must be a HomeActivity; a null activity skips the call, but any other host type
        // makes the cast throw.
        val activity = activity as HomeActivity?
        activity?.showSignIn()
    }

    private fun logout() {
        // The overlay is shown before the call and hidden in both the success and the error
        // callbacks.
        showProgress()
        authenticationRepository.logout().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    Log.d("Logout", "refresh UI after logout")
                    hideProgress()
                    logOutListener?.onLogOut()
                },
                {
                    hideProgress()
                    Log.d("Logout", "logout failed $it")
                    crashlytics.recordException(it)
                    showTryAgainDialog(R.string.generic_error)
                }
            )
    }

    private fun showTryAgainDialog(errorTitle: Int) {
        // Needs an attached context; no dialog is shown if the fragment is detached when the
        // error arrives.
        val builder =
            context?.let { AlertDialog.Builder(it) } ?: return
        builder.setTitle(getString(errorTitle))
        // Try again dismisses the dialog and repeats the whole logout, overlay included.
        builder.setPositiveButton(
            getString(R.string.main_tryAgain)
        ) { dialog, which ->
            dialog.dismiss()
            MiscHelper.debug("startApp")
            logout()
        }
        val dialog = builder.create()
        // Tapping outside does not close the dialog, leaving the button as the intended way out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Once the view is destroyed, view is null and a null overlay is passed to the animation
     * helper.
     */
    fun showProgress() {
        UiHelper.animateView(view?.findViewById(R.id.progressOverlay), View.VISIBLE, 100f, 300)
    }

    fun hideProgress() {
        UiHelper.animateView(view?.findViewById(R.id.progressOverlay), View.GONE, 0f, 300)
    }
}
