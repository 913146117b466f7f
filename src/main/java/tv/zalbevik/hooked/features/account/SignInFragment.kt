/*
 * Shows a sign-in screen that offers Facebook or email sign-up. Facebook login results come back
 * through onActivityResult into the CallbackManager, which calls facebookCallback. On success, the
 * access token is exchanged with HookedService for a session token, and AuthenticationRepository
 * then logs in with it. A completed login either notifies the paywall listener, when the host is a
 * PaywallActivity, or pushes a ProfileFragment. Some server error codes instead pass the Facebook
 * token to the host's GDPR step. A progress overlay is shown once Facebook reports success.
 */
package tv.zalbevik.hooked.features.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_signin.*
import org.koin.android.ext.android.inject
import org.koin.java.KoinJavaComponent
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.SignupType
import tv.zalbevik.hooked.core.network.ErrorBody
import tv.zalbevik.hooked.core.network.FacebookAuthParams
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.features.RegisterListener
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.paywall.SignInFromPaywallListener
import tv.zalbevik.hooked.helpers.UiHelper

open class SignInFragment : Fragment() {
  private val TAG = javaClass.simpleName
  /**
   * Receives the activity results forwarded by onActivityResult and sends them to
   * facebookCallback, once the callback is registered in onViewCreated.
   */
  private var callbackManager: CallbackManager = CallbackManager.Factory.create()
  /**
   * Set only when the host activity is a PaywallActivity, and whether it is set decides where a
   * successful login leads.
   */
  private var signInFromPaywallListener: SignInFromPaywallListener? = null
  private var registerListener: RegisterListener? = null
  private val repository by inject<AuthenticationRepository>()
  /**
   * Fetched eagerly when the fragment is constructed, unlike the lazily injected repository and
   * service.
   */
  val analytics = KoinJavaComponent.get(Analytics::class.java)
  private val service by inject<HookedService>()

  /**
   * Read permissions requested when the Facebook login starts.
   */
  private val facebookPermission = mutableListOf("email", "public_profile")

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val rootView = inflater.inflate(R.layout.fragment_signin, container, false)

    Log.d(TAG, "onCreateView $activity ${Thread.currentThread()}")
    // Runs on every view creation, so a re-created view is tracked as shown again.
    analytics.trackSignupShown()
    return rootView
  }

  /**
   * Only onSuccess moves the flow on; cancel and error just hide the overlay and show no message.
   */
  private val facebookCallback = object : FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult?) {
      // A result with no access token is ignored, and the overlay is left as it was.
      if (loginResult?.accessToken == null) return
      Log.d("Facebook:", "Fire onSuccess")
      UiHelper.animateView(view?.findViewById(R.id.progressOverlay), View.VISIBLE, 100f, 300)
      // The non-null assertion relies on the early return above.
      authWithFacebook(loginResult.accessToken!!)
    }

    override fun onCancel() {
      Log.d("Facebook:", "Fire onCancel")
      UiHelper.animateView(view?.findViewById(R.id.progressOverlay), View.GONE, 0f, 300)
    }

    override fun onError(error: FacebookException) {
      Log.d("Facebook:", "Fire onError")
      UiHelper.animateView(view?.findViewById(R.id.progressOverlay), View.GONE, 0f, 300)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Runs on every view creation and must be in place before the Facebook button starts a login,
    // or results would not reach facebookCallback.
    LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)

    facebookBtn.setOnClickListener {
      analytics.trackSignupFollowed(SignupType.FACEBOOK)
      LoginManager.getInstance()
        .logInWithReadPermissions(this, facebookPermission)
    }

    emailBtn.setOnClickListener {
      // Ignores taps once the fragment is detached.
      if (context == null) return@setOnClickListener
      analytics.trackSignupFollowed(SignupType.EMAIL)
      startEmailSignUp()
    }

    closeBtn.setOnClickListener {
      remove()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    Log.d(TAG, "onActivityResult $activity ${Thread.currentThread()}")
    // Without this forwarding, the Facebook SDK never delivers the login result to
    // facebookCallback.
    callbackManager.onActivityResult(requestCode, resultCode, data)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host activity must implement RegisterListener, which is used for the GDPR step.
    registerListener = context as RegisterListener
    if (context is PaywallActivity) signInFromPaywallListener = context as SignInFromPaywallListener
  }

  /**
   * Removes this fragment through the activity's fragment manager and does nothing once the
   * fragment is detached.
   */
  private fun remove() {
    activity?.supportFragmentManager?.let { fm ->
      fm.beginTransaction()?.let { transaction ->
        transaction.remove(this@SignInFragment)
        transaction.commit()
      }
    }
  }

  /**
   * Started from the activity, so the result goes to the activity's onActivityResult rather than
   * this fragment's.
   */
  private fun startEmailSignUp() {
    activity?.apply {
      // request code of the email sign-up screen
      startActivityForResult(
        Intent(this, EmailSignUpActivity::class.java),
        202
      )
    }
  }

  /**
   * Chains two requests, each run on the io scheduler and observed on the main thread: first the
   * Facebook token is exchanged for a session token, then the repository logs in with that session
   * token.
   */
  private fun authWithFacebook(token: AccessToken) {
    service.authWithFacebook(FacebookAuthParams(token.token))
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ response ->
        if (response.isSuccessful) {
          // Assumes that a successful response always has a body carrying sessionToken.
          repository.loginUserWithToken(response.body()!!.sessionToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              UiHelper.animateView(view?.findViewById(R.id.progressOverlay), View.GONE, 0f, 300)
              analytics.trackLoginCompleted(SignupType.FACEBOOK)
              // Paywall hosts handle what happens after login themselves; any other host gets the
              // profile screen pushed.
              if (signInFromPaywallListener != null) {
                signInFromPaywallListener?.afterRegisterOrSignIn()
              } else {
                showProfile()
              }
            }, { error ->
              UiHelper.animateView(view?.findViewById(R.id.progressOverlay), View.GONE, 0f, 300)
              UiHelper.showAlertDialog(
                getString(R.string.login_password_unknown_login_error),
                context
              )
            })
        } else {
          // For a non-successful response, the error body is parsed as ErrorBody JSON; when there
          // is no body, the generic login error is shown instead.
          response.errorBody()?.string()?.let { error ->
            Log.d("Facebook", error)
            val body = Gson().fromJson(error, ErrorBody::class.java)
            body?.let {
              when (it.error.code) {
                // these codes continue to the GDPR consent step with the Facebook token
                141, 101, 403 -> {
                  // Passes only the raw Facebook token string, with the first two arguments left
                  // null.
                  registerListener?.showGDPR(null, null, token.token)
                }
                else -> {
                  UiHelper.showAlertDialog(
                    getString(R.string.login_password_unknown_login_error),
                    context
                  )
                }
              }
            }
          } ?: kotlin.run {
            UiHelper.showAlertDialog(
              getString(R.string.login_password_unknown_login_error),
              context
            )
          }
        }
      }, { _ ->
        UiHelper.animateView(view?.findViewById(R.id.progressOverlay), View.GONE, 0f, 300)
        UiHelper.showAlertDialog(getString(R.string.login_password_unknown_login_error), context)
      })
  }

  /**
   * Adds the profile only when the repository reports a registered user; otherwise nothing
   * happens. The profile is added on top rather than replacing this fragment, and it goes on the
   * back stack under its class name, so back returns to sign-in.
   */
  private fun showProfile() {
    if (repository.isUserRegistered()) {
      val profileFragment = ProfileFragment()
      parentFragmentManager.beginTransaction().apply {
        add(R.id.container, profileFragment, profileFragment.javaClass.simpleName)
        addToBackStack(profileFragment.javaClass.simpleName)
        commit()
      }
    }
  }
}
