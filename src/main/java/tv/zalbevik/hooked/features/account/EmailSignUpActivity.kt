/*
 * Runs an email sign-in flow: it opens on an EmailFragment, asks the backend whether the address
 * exists, then swaps in a PasswordFragment set up to either enter or create a password. The
 * SignUpListener methods drive these steps, and verifyEmail must run first because it stores the
 * address that loginWithEmail and resetPassword need. Each request runs on the io scheduler,
 * delivers on the main thread, and is held in one CompositeDisposable that onDestroy clears. The
 * progress overlay is shown before every request and hidden in both its success and error
 * callbacks.
 */
package tv.zalbevik.hooked.features.account

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import org.koin.java.KoinJavaComponent
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.SignupType
import tv.zalbevik.hooked.core.HookedDialog
import tv.zalbevik.hooked.core.network.EmailAuthParams
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.ResetParams
import tv.zalbevik.hooked.core.network.VerifyEmailParams
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository
import tv.zalbevik.hooked.helpers.UiHelper

class EmailSignUpActivity : AppCompatActivity(), SignUpListener {

    private val analytics = KoinJavaComponent.get(Analytics::class.java)

    private val repository: AuthenticationRepository by inject()
    private val service: HookedService by inject()
    /**
     * Stays null until verifyEmail runs; while it is null, loginWithEmail and resetPassword return
     * without doing anything.
     */
    private var email: String? = null

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup)

        loadFragment(EmailFragment())
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun onDestroy() {
        // Clearing disposes pending requests, so their callbacks cannot reach the views of a
        // destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    override fun verifyEmail(email: String) {
        // Stored before the request starts, so the address is kept even when the check fails.
        this.email = email
        UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.VISIBLE, 100F, 300)
        disposables.add(service.authVerifyEmail(VerifyEmailParams(email))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ emailCheck ->
                UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.GONE, 0F, 300)
                // exists true means the account is known and only a password is needed; false
                // leads to creating one.
                if (emailCheck.exists) {
                    goToEnterPassword(email)
                } else {
                    goToCreatePassword(email)
                }
            }, {
                // Any failure of the check, including a network error, shows the same
                // invalid-credentials message.
                UiHelper.showAlertDialog(getString(R.string.login_password_invalid_credentials_error), this)
                UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.GONE, 0F, 300)
            }))
    }

    override fun loginWithEmail(password: String) {
        email?.let { email ->
            UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.VISIBLE, 100F, 300)
            disposables.add(service.authWithEmail(EmailAuthParams(email, password))
                .subscribeOn(Schedulers.io())
                .flatMap {
                    repository.loginUserWithToken(it.sessionToken)
                        .toObservable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.GONE, 0F, 300)
                    analytics.trackLoginCompleted(SignupType.EMAIL)
                    // The activity closes only after both the auth call and the repository login
                    // succeed.
                    finish()
                }, {
                    UiHelper.showAlertDialog(getString(R.string.login_password_invalid_credentials_error), this)
                    UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.GONE, 0F, 300)
                }))
        }
    }

    override fun resetPassword() {
        email?.let { email ->
            UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.VISIBLE, 100F, 300)
            disposables.add(service.resetPassword(ResetParams(email))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.GONE, 0F, 300)
                    // The message is formatted with the stored email field, which the enclosing
                    // let has already checked is non-null.
                    showDialog(getString(R.string.password_reset, this.email))
                }, {
                    // Shows the throwable's own message text, which can be null.
                    UiHelper.showAlertDialog(it.message, this)
                    UiHelper.animateView(findViewById<View>(R.id.progressOverlay), View.GONE, 0F, 300)
                }))
        }
    }

    private fun goToEnterPassword(email: String) {
        val fragment = PasswordFragment.enterPassword(email)
        loadFragment(fragment)
    }

    private fun goToCreatePassword(email: String) {
        val fragment = PasswordFragment.createPassword(email)
        loadFragment(fragment)
    }

    private fun loadFragment(fragment: Fragment) {
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // Each step replaces whatever fragment is in signup_container, tagged with its class name;
        // nothing is added to the back stack.
        transaction.replace(R.id.signup_container, fragment, fragment.javaClass.simpleName)
        transaction.commit()
    }

    private fun showDialog(message: String) {
        val ft = supportFragmentManager.beginTransaction()
        // Create and show the dialog.
        val newFragment =
            HookedDialog.createDialog(message)
        // The dialog is shown under the fixed tag "dialog".
        newFragment.show(ft, "dialog")
    }
}
