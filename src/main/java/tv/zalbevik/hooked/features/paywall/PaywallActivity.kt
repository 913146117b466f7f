/*
 * Shows the subscription paywall, sending PaywallIntent values to PaywallViewModel through
 * emitIntent and drawing each PaywallState it gets back in render. onCreate picks one of two
 * layouts by PaywallType and emits InitializePaywall. RenderNewPaywallState wires the buttons; the
 * continue button emits Subscribe, and PaywallStartSubscribeState launches the store flow through
 * BillingManager. A successful purchase ends in a dialog that closes the activity with result 200.
 * The RegisterListener callbacks create the account or log it in, store the subscription status,
 * and then either open HomeActivity or remove SignInFragment.
 */
package tv.zalbevik.hooked.features.paywall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.app.AlertDialog
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.appsflyer.AFInAppEventType
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.NumberFormat
import java.util.Currency
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.activities.HelpActivity
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.SignupType
import tv.zalbevik.hooked.core.HookedDialog
import tv.zalbevik.hooked.core.IView
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.common.ResizingButton
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.RegisterFBParams
import tv.zalbevik.hooked.core.network.RegisterParams
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.RegisterListener
import tv.zalbevik.hooked.features.account.GDPRBottomSheetFragment
import tv.zalbevik.hooked.features.account.SignInFragment
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository
import tv.zalbevik.hooked.helpers.AppsflyerHelper
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.helpers.UiHelper

/**
 * Extra key for the story uid; newIntent and onCreate use the same literal.
 */
internal const val STORY_UID = "uid"
internal const val IN_APP_EXTRA = "sku"
/**
 * Extra key holding the serialized PaywallType.
 */
internal const val PAYWALL_TYPE_EXTRA = "paywallType"
internal const val PAYWALL_MULTIPLE = "hasMultiplePaywalls"


/**
 * Result code that returnToStory sets for every paywall type except RESTRICTED_CONTENT.
 */
internal const val PAYWALL_CLOSE = 10

/**
 * Result code that redirectToFeed sets before opening HomeActivity.
 */
internal const val PAYWALL_SUPERHOOT_BYPASS = 13

/**
 * Result code set after a purchase succeeds or access is restored.
 */
internal const val PAYWALL_SUBSCRIBED = 200

/**
 * Result code that returnToStory sets for RESTRICTED_CONTENT paywalls.
 */
internal const val PAYWALL_CLOSE_RESTRICTED = 210

class PaywallActivity : IView<PaywallIntent, PaywallState, PaywallViewModel>(),
  RegisterListener, SignInFromPaywallListener {
  private val TAG = this::class.java.simpleName
  private val billingManager: BillingManager by inject()
  private val analytics: Analytics by inject()
  private val viewModelDelegate: PaywallViewModel by viewModel()
  private val authenticationRepository: AuthenticationRepository by inject()
  /**
   * Looked up on each read, so it is null before setContentView and in a layout that lacks the
   * view.
   */
  private val connectAccount: TextView?
    get() {
      return findViewById(R.id.connectAccount)
    }
  private val guideline: Guideline?
    get() {
      return findViewById(R.id.guideline)
    }
  /**
   * Story uid from the launching Intent; analytics get an empty string when it is absent.
   */
  private var storyUid: String? = null
  private lateinit var paywallType: PaywallType
  override val viewModel: PaywallViewModel
    get() = viewModelDelegate
  private val preferencesDelegate: SharedPreferences by inject()
  /**
   * Backs IView's preferences and is also the store read for userEmail, accountHold and
   * showSuperhootError.
   */
  override val preferences: SharedPreferences
    get() = preferencesDelegate

  private var hasMultiplePaywalls = false

  /**
   * States missing from this when, such as the gem and pay-per-view states, draw nothing here.
   * Error dialogs keep the activity open, unlike the success and restore dialogs.
   */
  override fun render(state: PaywallState) {
    Log.d("MVI", "Render State $state")
    when (state) {
      is RenderNewPaywallState -> renderNewPaywall(state)
      is PaywallAccessRetrievedState -> renderRetrieveAccessState()
      is PaywallStartSubscribeState -> renderSubscribeState(state)
      is PaywallSubscribedSuccessState -> renderSubscribedSuccessState(state)
      is PaywallLoadingState -> showSpinner()
      is PaywallErrorState -> showModalMessage(state.titleId, state.messageId, false)
      is OpenSignIn -> openSignIn()
      else -> {}
    }
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The extra must be present, as newIntent ensures; if it is missing, this non-null cast
    // throws.
    paywallType = intent.getSerializableExtra("paywallType") as PaywallType

    // The nullable view lookups elsewhere tolerate views that the chosen layout lacks.
    if (paywallType == PaywallType.LAUNCH) {
      setContentView(R.layout.activity_paywall_tile_variant)
    } else {
      setContentView(R.layout.activity_paywall_new)
    }

    MiscHelper.debug("Paywall is shown")

    storyUid = intent.getStringExtra("uid")
    hasMultiplePaywalls = intent.getBooleanExtra("hasMultiplePaywalls", false)
    // Sent only after both extras are read, because InitializePaywall carries them.
    emitIntent(InitializePaywall(paywallType, hasMultiplePaywalls))

    // Set for every paywall type, not only LAUNCH.
    ConfigHelper.isLaunchPaywallShowed = true
    showSuperhootErrorIfNeeded()

    //add accountHold feature
    if (preferences.getBoolean("accountHold", false)) {
      val accountHoldMessage = getString(R.string.account_hold)
      showHookedDialog(accountHoldMessage, "")
    }
  }


  override fun onResume() {
    super.onResume()
    // Set on each resume, so the status bar is hidden again whenever the paywall returns to the
    // foreground.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
  }

  override fun onDestroy() {
    emitIntent(DestroyPaywall)
    super.onDestroy()
  }

  private fun setupVideo() {
    val videoView = findViewById<PlayerView>(R.id.video)


    val player = SimpleExoPlayer.Builder(this).build()
    player.repeatMode = Player.REPEAT_MODE_ONE
    videoView.player = player

    val uri = RawResourceDataSource.buildRawResourceUri(R.raw.paywall_video)


    val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this, "hooked")

    val mediaSource = ProgressiveMediaSource.Factory(
      dataSourceFactory
    )
      .createMediaSource(uri)

    player.prepare(mediaSource)
    player.playWhenReady = true


  }

  /**
   * Tagged SignInFragment so that backToPaywallAfterSignIn can find and remove it.
   */
  private fun openSignIn() {
    val ft = supportFragmentManager.beginTransaction()
    Log.d("Transition", "signin enter right fade out")
    ft.setCustomAnimations(R.anim.enter_right_home, R.anim.fade_out_home)
    ft.add(R.id.container, SignInFragment(), "SignInFragment")
    ft.commit()
  }

  /**
   * Wires the paywall for one subscription product. Continue emits Subscribe with this state's
   * product and type, and the underlined access text emits RetrieveAccess. The account text either
   * signs out or connects, depending on the stored email.
   */
  private fun renderNewPaywall(state: RenderNewPaywallState) {

    findViewById<ImageView?>(R.id.closeBtn)?.hide()
    val height = resources.displayMetrics.heightPixels
    // Example: a 2000 px tall screen puts this guideline at 1700 px; the tile and text guidelines
    // below use 75% and 60%, which gives 1500 and 1200.
    val guidVal = 0.85 * height

    this.guideline?.setGuidelineBegin(guidVal.toInt())
    findViewById<ConstraintLayout?>(R.id.paywallLayout)?.show()
    hideSpinner()

    val continueTxt = findViewById<ResizingButton>(R.id.continueBtn)

    continueTxt.setOnClickListener {
      emitIntent(Subscribe(state.subscription, state.type))
    }
    findViewById<TextView>(R.id.accessTxt).paintFlags =
      findViewById<TextView>(R.id.accessTxt).paintFlags or Paint.UNDERLINE_TEXT_FLAG
    findViewById<TextView>(R.id.accessTxt).setOnClickListener {
      emitIntent(RetrieveAccess)
    }

    findViewById<TextView?>(R.id.afterTxt)?.text =
      getString(R.string.paywall_monthly_price_after_3dt, state.subscription.cost)

    // The launch layout shows the trial text in freeTxt; other types put it on the continue button
    // instead.
    if (state.type == PaywallType.LAUNCH) {
      findViewById<TextView?>(R.id.freeTxt)?.text = getString(R.string.subscription_3daysfree)
    } else {
      findViewById<ResizingButton>(R.id.continueBtn).text = getString(R.string.three_days_free)
    }

    // Formats in the device locale with the product's currency code. Example: a cost of 4.99 in
    // USD prints as $4.99 under a US locale.
    val formatter = NumberFormat.getCurrencyInstance()
    formatter.currency = Currency.getInstance(state.subscription.currency)

    findViewById<TextView?>(R.id.details)?.let {
      it.text = getString(
        R.string.description_format,
        getText(state.subscription.freePeriodText),
        formatter.format(state.subscription.cost),
        getText(state.subscription.periodText)
      )
    }

    this.connectAccount?.let {
      // A stored email means the user is signed in, so the text offers sign out. After a
      // successful logout it is rewired to emit ConnectAccount.
      val userEmail = preferences.getString("userEmail", null)
      // Copies accessTxt's flags, which are already underlined above, so both texts look alike.
      it.paintFlags = findViewById<TextView>(R.id.accessTxt).paintFlags or Paint.UNDERLINE_TEXT_FLAG
      if (userEmail != null) {
        it.text = getText(R.string.paywall_sign_out)
        it.setOnClickListener {
          showSpinner()
          authenticationRepository
            .logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              hideSpinner()
              connectAccount?.text = getString(R.string.paywall_sign_in)
              connectAccount?.paintFlags =
                findViewById<TextView>(R.id.accessTxt).paintFlags or Paint.UNDERLINE_TEXT_FLAG
              connectAccount?.setOnClickListener {
                emitIntent(ConnectAccount)
              }
            }, { error ->
              Log.d(TAG, "logout failed $error")
            })


        }
      } else {
        it.setOnClickListener {
          emitIntent(ConnectAccount)
        }
      }
    }

    this.findViewById<Guideline?>(R.id.tileGuideline)?.setGuidelineBegin((height * 0.75).toInt())
    this.findViewById<Guideline?>(R.id.ttvGuideline)?.setGuidelineBegin((height * 0.6).toInt())
    // Tracks an empty uid when the paywall was opened without a story.
    analytics.trackPaywallShown(storyUid ?: "", state.type.propertyName)

  }

  private fun renderRetrieveAccessState() {
    // The dialog finishes the activity when it closes, so the 200 result set next is what the
    // caller receives.
    showModalMessage(R.string.subscription_msgTitle, R.string.subscription_restoredSuccess)
    setResult(200)

  }

  private fun renderSubscribeState(state: PaywallStartSubscribeState) {
    hideSpinner()

    // Without store details the flow cannot start, so the error is recorded and the unavailable
    // dialog closes the paywall.
    if (state.subscription.skuDetails == null) {
      FirebaseCrashlytics.getInstance()
        .recordException(
          Exception("Can't call subscribe without skudetails")
        )
      showModalMessage(R.string.subscription_msgTitle, R.string.subscription_unavailable)
      return
    }
    state.subscription.skuDetails?.let {
      // The price comes in micros: 4990000 becomes 4.99.
      val price = it.priceAmountMicros / 1e6
      val currency = it.priceCurrencyCode
      analytics.trackSubscribeInitiated(
        price,
        currency,
        "subscription",
        it.sku,
        state.type.propertyName
      )
      // The outcome arrives through BillingManager's purchase emitter, not as a return value here.
      billingManager.subscribe(this, it)
    }


  }

  /**
   * Sets result 200 and sends the completion to analytics and to two AppsFlyer events with
   * quantity 1. It then shows the congratulations dialog, which finishes the activity.
   */
  private fun renderSubscribedSuccessState(state: PaywallSubscribedSuccessState) {

    MiscHelper.debug("Billing purchase paywall activity render success")

    setResult(200)

    state.purchase.purchaseTime
    analytics.trackSubscribeCompleted(
      storyUid ?: "",
      state.subscription.cost,
      state.subscription.currency,
      state.type.propertyName,
      state.subscription.productId,
      state.purchase.purchaseTime
    )
    AppsflyerHelper.track(
      this,
      AFInAppEventType.PURCHASE,
      state.subscription.revenue,
      state.subscription.currency,
      "subscription",
      state.subscription.productId,
      "1"
    )
    AppsflyerHelper.track(
      this,
      "SubscribeCompleted",
      state.subscription.revenue,
      state.subscription.currency,
      "subscription",
      state.subscription.productId,
      "1"
    )
    showModalMessage(R.string.subscription_msgTitle, R.string.subscription_congrats)


  }

  /**
   * Shows a non-cancelable dialog; when shouldFinish is true, every way it can close ends the
   * activity.
   */
  private fun showModalMessage(
    titleId: Int,
    msgId: Int,
    shouldFinish: Boolean = true
  ) {
    // No dialog is shown once the activity is finishing, because its window is going away.
    if (isFinishing) return

    val builder = AlertDialog.Builder(this)
    builder.setMessage(getString(msgId)).setTitle(titleId)
    builder.setCancelable(false)
    builder.setOnDismissListener {
      if (shouldFinish) finish()
    }
    builder.setPositiveButton("Ok") { dialog, _ ->
      dialog.cancel()
      if (shouldFinish) finish()
    }
    builder.setOnCancelListener {
      if (shouldFinish) finish()
    }
    val dialog = builder.create()
    hideSpinner()
    dialog.show()
  }

  private fun showSpinner() {
    findViewById<ProgressBar>(R.id.loadingSpinner)?.show()
  }

  private fun hideSpinner() {
    findViewById<ProgressBar>(R.id.loadingSpinner)?.hide()
  }

  /**
   * Back is ignored; the paywall closes through returnToStory, the dialogs or redirectToFeed.
   */
  override fun onBackPressed() {

  }


  /**
   * Takes a View to fit the android:onClick handler signature. Finishes with 210 for restricted
   * content and 10 otherwise.
   */
  fun returnToStory(v: View) {
    when (paywallType) {
      PaywallType.RESTRICTED_CONTENT -> {
        setResult(210)
      }
      else -> {
        setResult(10)
      }
    }
    finish()
  }

  /**
   * Opens HelpActivity with type Help, using the up_from_bottom enter animation.
   */
  fun showHelp(v: View) {
    val helpIntent = Intent(this, HelpActivity::class.java)
    helpIntent.putExtra("type", "Help")
    startActivity(helpIntent)
    this.overridePendingTransition(R.anim.up_from_bottom, R.anim.no_change)

  }


  /**
   * Passes the credentials or the access token to the GDPR sheet as fragment arguments.
   */
  override fun showGDPR(email: String?, password: String?, accessToken: String?) {
    Log.d("GDPR", "show GDPR $email")
    val gdprBottomSheetFragment = GDPRBottomSheetFragment()
    val args = Bundle()
    args.putString("email", email)
    args.putString("password", password)
    args.putString("accessToken", accessToken)
    gdprBottomSheetFragment.arguments = args
    gdprBottomSheetFragment.show(
      supportFragmentManager,
      gdprBottomSheetFragment.tag
    )
  }

  override fun cantRegister() {
    Log.d(TAG, "cantRegister")

    showDialog(R.string.not_elligible)
  }

  /**
   * Each path registers the account, tracks the signup, logs in with the returned session token
   * and then runs afterRegisterOrSignIn. A register failure shows the invalid-credentials alert,
   * and a login failure shows the unknown-error alert.
   */
  override fun register(email: String?, password: String?, accessToken: String?) {
    Log.d(TAG, "register")


    UiHelper.animateView(findViewById(R.id.progressOverlay), View.VISIBLE, 100f, 300)

    // Email registration runs only with an email and no token; every other case takes the Facebook
    // path, which needs a non-null accessToken.
    if (accessToken == null && email != null) {

      service.authRegister(RegisterParams(email, password, accessToken))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          analytics.trackSignupCompleted(SignupType.EMAIL)
          // A successful response must carry a session token; the !! throws otherwise.
          authenticationRepository.loginUserWithToken(it.sessionToken!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

              Log.d(TAG, "register success")
              UiHelper.animateView(findViewById(R.id.progressOverlay), View.GONE, 0.0f, 300)
              //call the subscription api and save it in sharedpreferences
              afterRegisterOrSignIn()

            }, {

              UiHelper.animateView(findViewById(R.id.progressOverlay), View.GONE, 0f, 300)

              UiHelper.showAlertDialog(
                getString(R.string.login_password_unknown_login_error),
                this
              )
            })
        }, {
          UiHelper.showAlertDialog(
            getString(R.string.login_password_invalid_credentials_error),
            this
          )
          UiHelper.animateView(findViewById(R.id.progressOverlay), View.GONE, 0f, 300)
        })
    } else {

      service.authRegisterFacebook(RegisterFBParams(accessToken!!))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          analytics.trackSignupCompleted(SignupType.FACEBOOK)
          authenticationRepository.loginUserWithToken(it.sessionToken!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

              Log.d(TAG, "register success")
              UiHelper.animateView(findViewById(R.id.progressOverlay), View.GONE, 0.0f, 300)
              afterRegisterOrSignIn()

            }, {
              UiHelper.animateView(findViewById(R.id.progressOverlay), View.GONE, 0f, 300)

              UiHelper.showAlertDialog(
                getString(R.string.login_password_unknown_login_error),
                this
              )
            })
        }, {
          UiHelper.showAlertDialog(
            getString(R.string.login_password_invalid_credentials_error),
            this
          )
          UiHelper.animateView(findViewById(R.id.progressOverlay), View.GONE, 0f, 300)

        })
    }


  }

  companion object {

    /**
     * The type defaults to TIMER; a null hasMultiple reads back as false in onCreate.
     */
    fun newIntent(
      context: Context,
      type: PaywallType = PaywallType.TIMER,
      uid: String?,
      hasMultiple: Boolean?
    ): Intent {
      val intent = Intent(context, PaywallActivity::class.java)
      intent.putExtra("paywallType", type)
      intent.putExtra("uid", uid)
      intent.putExtra("hasMultiplePaywalls", hasMultiple)
      return intent
    }
  }

  /**
   * Used by register for both the email and the Facebook sign-up calls.
   */
  private val service: HookedService by inject()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    Log.d(TAG, "onActivityResult")

    // Request 202 with RESULT_OK must carry email and password extras, which go to the GDPR sheet;
    // any other result code goes straight to afterRegisterOrSignIn.
    if (requestCode == 202) {
      if (resultCode == Activity.RESULT_OK) {
        val email = data!!.getStringExtra("email")!!
        val password = data.getStringExtra("password")!!
        showGDPR(email, password, null)
      } else {
        afterRegisterOrSignIn()
      }

    }
  }

  /**
   * Fetches the subscription status and stores it as JSON under SUBSCRIPTION_STATUS. It opens the
   * feed when ConfigHelper marks permanent superhoot or the status is still active, and otherwise
   * returns to the paywall. A failed fetch is only logged.
   */
  override fun afterRegisterOrSignIn() {
    authenticationRepository.getSubscriptionStatus()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ subscriptionStatus ->
        Log.d("SubscriptionStatus", subscriptionStatus.toString())
        val gson = Gson()
        val json = gson.toJson(subscriptionStatus)
        // commit writes synchronously, so the status is saved before the activity can redirect.
        preferences.edit().putString("SUBSCRIPTION_STATUS", json).commit()
        if (ConfigHelper.isPermanentSuperhoot || subscriptionStatus.isStillActive()) {
          Log.d(TAG, "onActivityResult is superhoot")

          redirectToFeed()
        } else {
          Log.d(TAG, "onActivityResult is NOT superhoot back to paywall")

          backToPaywallAfterSignIn()
        }
      }, { e ->
        Log.d("SubscriptionStatus", "getSubscriptionStatus error $e")

      })
  }

  private fun redirectToFeed() {
    val lastSuperhootIntent = Intent(this, HomeActivity::class.java)
    // Result 13 matches PAYWALL_SUPERHOOT_BYPASS.
    setResult(13)
    startActivity(lastSuperhootIntent)
    finish()
  }

  /**
   * Repeats the sign-out wiring of renderNewPaywall for a user who is now signed in. It then
   * removes the SignInFragment added by openSignIn, so the paywall shows again.
   */
  private fun backToPaywallAfterSignIn() {
    val userEmail = preferences.getString("userEmail", null)
    if (userEmail != null) {
      this.connectAccount?.let {
        it.text = getText(R.string.paywall_sign_out)
        it.setOnClickListener {
          showSpinner()
          authenticationRepository
            .logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              hideSpinner()
              connectAccount?.text = getString(R.string.paywall_sign_in)
              connectAccount?.paintFlags =
                findViewById<TextView>(R.id.accessTxt).paintFlags or Paint.UNDERLINE_TEXT_FLAG
              connectAccount?.setOnClickListener {
                emitIntent(ConnectAccount)
              }
            }, { error ->
              Log.d(TAG, "logout failed $error")
            })
        }
      }
    }
    val fragment = supportFragmentManager.findFragmentByTag("SignInFragment")
    if (fragment != null) {
      supportFragmentManager.beginTransaction().remove(fragment).commit()
    }
  }

  private fun showSuperhootErrorIfNeeded() {
    // One-shot message: it is removed after being shown, so it appears only once.
    val message = preferences.getString("showSuperhootError", null)
    if (message != null) {
      val fm = supportFragmentManager
      val ft = fm.beginTransaction()
      val dialog = HookedDialog.createDialog(message)
      dialog.show(ft, "dialog")
      preferences.edit().remove("showSuperhootError").apply()
    }
  }

  private fun showHookedDialog(message: String, title: String) {
    val fm = supportFragmentManager
    val ft = fm.beginTransaction()
    val dialog = HookedDialog.createDialog(message, title)
    dialog.show(ft, "dialog")
  }
}
