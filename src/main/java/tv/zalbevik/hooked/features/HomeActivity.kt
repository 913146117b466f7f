/*
 * Hosts the app's bottom-navigation shell. It swaps feed, discover and profile fragments into one
 * container and layers sign-in and interstitial fragments over them. A tab tap goes through
 * loadFragment, which tells all three view models to exit their screens and then replaces the
 * container with an animation chosen from the old and new fragments. Registration runs through
 * RegisterListener: register calls the service, logs in with the returned session token, then
 * showAccountAfterRegister reloads the profile or removes the sign-in overlay. A local broadcast
 * receiver, live from onCreate to onDestroy, refreshes the user and raises chatbot or push
 * dialogs, while SharedPreferences flags drive the chatbot badge, the premium dialog and the
 * sign-in interstitial.
 */
package tv.zalbevik.hooked.features

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.SignupType
import tv.zalbevik.hooked.core.ChatbotDialogData
import tv.zalbevik.hooked.core.ChatbotDialogListener
import tv.zalbevik.hooked.core.HookedDialog
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.pxToDp
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.RegisterFBParams
import tv.zalbevik.hooked.core.network.RegisterParams
import tv.zalbevik.hooked.features.account.ExitProfile
import tv.zalbevik.hooked.features.account.GDPRBottomSheetFragment
import tv.zalbevik.hooked.features.account.LogOutListener
import tv.zalbevik.hooked.features.account.ProfileFragment
import tv.zalbevik.hooked.features.account.ProfileViewModel
import tv.zalbevik.hooked.features.account.SignInFragment
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository
import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.CHAT_PATH
import tv.zalbevik.hooked.features.chatbot.ChatbotActivity
import tv.zalbevik.hooked.features.chatbot.ChatbotDialog
import tv.zalbevik.hooked.features.discover.DiscoverFragment
import tv.zalbevik.hooked.features.discover.DiscoverViewModel
import tv.zalbevik.hooked.features.discover.ExitDiscover
import tv.zalbevik.hooked.features.engagement.SignInInterstitialFragment
import tv.zalbevik.hooked.features.feed.ExitFeed
import tv.zalbevik.hooked.features.feed.FeedViewModel
import tv.zalbevik.hooked.features.feed.IgnoreState
import tv.zalbevik.hooked.features.feed.PreviewFeedFragment
import tv.zalbevik.hooked.features.feed.VolumeUpClick
import tv.zalbevik.hooked.features.initialization.InitializationRepository
import tv.zalbevik.hooked.features.notifications.NotificationType
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.helpers.UiHelper

/**
 * These values equal the literal keys that showGDPR writes into the GDPR sheet's arguments and
 * that onActivityResult reads from the registration result.
 */
const val PASS = "password"
const val EMAIL = "email"
const val ACCESS_TOKEN = "accessToken"
/**
 * Request code for registration; onActivityResult compares against the same number, 202, written
 * there as a literal.
 */
const val REGISTER = 202

class HomeActivity : AppCompatActivity(), LogOutListener, RegisterListener,
    ChatbotDialogListener {

    /**
     * Koin resolves these lazily, on first access, so each is looked up only when a method first
     * touches it.
     */
    private val analytics: Analytics by inject()
    private val initialization: InitializationRepository by inject()
    private val authenticationRepository: AuthenticationRepository by inject()

    /**
     * Activity-scoped view models; loadFragment sends an exit intent to all three on every tab
     * switch, whichever tab was visible.
     */
    private val feedViewModel: FeedViewModel by viewModel()
    private val profileViewModel: ProfileViewModel by viewModel()
    private val discoverViewModel: DiscoverViewModel by viewModel()

    private val service: HookedService by inject()
    private val preferences: SharedPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        Log.d("SignIn", "activity onCreate")

        // Companion flag, readable without an instance: true from here until onDestroy sets it
        // back to false.
        isCreated = true

        // A null tint list makes the menu icons keep their own colors instead of one shared tint.
        homeNavigation.itemIconTintList = null

        // Returning true marks the tapped item selected; returning false keeps the current
        // selection and loads nothing, so tapping the active tab does not rebuild its fragment.
        homeNavigation.setOnNavigationItemSelectedListener {

            return@setOnNavigationItemSelectedListener when (it.itemId) {
                R.id.feed -> {
                    if (!isAlreadySelected(it.itemId)) {
                        loadFragment(PreviewFeedFragment())
                        return@setOnNavigationItemSelectedListener true
                    }
                    return@setOnNavigationItemSelectedListener false
                }
                R.id.search -> {
                    if (!isAlreadySelected(it.itemId)) {
                        loadFragment(DiscoverFragment())
                        return@setOnNavigationItemSelectedListener true
                    }
                    return@setOnNavigationItemSelectedListener false
                }
                R.id.account -> {
                    if (!isAlreadySelected(it.itemId)) {
                        showAccount()
                        return@setOnNavigationItemSelectedListener true
                    }
                    return@setOnNavigationItemSelectedListener false
                }
                else -> {
                    return@setOnNavigationItemSelectedListener false
                }
            }

        }

        // Assigning the id runs the listener above, which loads PreviewFeedFragment unless feed
        // already counts as selected.
        homeNavigation.selectedItemId = R.id.feed

        homeNavigation.itemIconSize.pxToDp(this)

        initialization.refreshConfig()
        showSuperhootDialogIfNeeded()

        // All three actions go to the one receiver below; LocalBroadcastManager delivers only
        // broadcasts sent through the same manager inside this app's process.
        val filter = IntentFilter().apply {
            addAction("dismissChatbot")
            addAction("pushIntent")
            addAction("refreshIntent")
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)

    }

    /**
     * The refresh runs on the io scheduler and its result is handled on the main thread, where
     * touching chatbotBadge is allowed. On success the badge is re-read from preferences; on error
     * only a log line is written and the badge stays as it is.
     */
    fun refreshUser() {
        authenticationRepository.refreshUser().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ userResponse ->
                showChatbotBadgeIfNeeded()
            }, { error ->
                Log.d("User", "Refresh user error")
            })
    }

    /**
     * Badge visibility follows the newChatbotConvo preference and is hidden when the key is
     * missing. The large z value and bringToFront keep it drawn above its sibling views.
     */
    private fun showChatbotBadgeIfNeeded() {
        if (preferences.getBoolean("newChatbotConvo", false)) {
            chatbotBadge.show()
            chatbotBadge.bringToFront()
            chatbotBadge.z = 10000f
        } else {
            chatbotBadge.hide()
        }
    }

    override fun onResume() {
        super.onResume()
        showChatbotBadgeIfNeeded()
        // The fullscreen flag is set again on every resume, so it is in place each time the
        // activity returns to the foreground.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        if (homeNavigation.selectedItemId == R.id.account) {
            Log.d("SignIn", "activity onResume")
        }

        // The interstitial is added over the current tab rather than replacing it, and it is
        // tagged so that showAccountAfterRegister can find and remove it.
        if (preferences.getBoolean("showSignInInterstitial", false)) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.container, SignInInterstitialFragment(), "SignInInterstitialFragment")
            transaction.commit()
        }

    }

    override fun onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the receiver keeps
        // working while the activity is stopped and stops only at destruction.
        isCreated = false
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    // Refreshes the user on chatbot dismissal and shows in-app chatbot or push dialogs.
    private val receiver = object : BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main looper, so the dialog work below runs on the
        // main thread. A pushIntent carrying a characterName extra is a chatbot push; without one,
        // a pushIntent with a title extra becomes a plain push dialog; anything else is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("Receiver", "chatbot homeactivity onReceive")
            if (intent?.action == "dismissChatbot" || intent?.action == "refreshIntent") {
                refreshUser()
            } else if (intent?.action == "pushIntent") {
                val characterName = intent.getStringExtra("characterName")
                if (characterName != null) {
                    val message = intent.getStringExtra("message")
                    val conversationId = intent.getStringExtra("conversationId")
                    val pictureUrl = intent.getStringExtra("pictureURL")
                    val type = intent.getSerializableExtra(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.getType()) as CHATBOT_NOTIFICATION_TYPE?
                    val uid = intent.getStringExtra("identityUid")

                    Log.d("Receiver", "homeactivity onReceive : $characterName $message $pictureUrl $conversationId")

                    // Showing a dialog fragment after onSaveInstanceState would make its commit
                    // throw. The chatbot dialog is therefore dropped, not queued, when state is
                    // saved or any required extra is missing.
                    if (!supportFragmentManager.isStateSaved && uid != null && message != null && pictureUrl != null && conversationId != null && type != null) {
                        showChatbotPushDialog(uid, characterName, message, pictureUrl, conversationId, CHAT_PATH.IN_APP, type)
                    }
                } else {
                    val title = intent.getStringExtra("title")
                    if (title != null) {
                        val message = intent.getStringExtra("message")
                        val actionName = intent.getStringExtra("actionName")
                        val pushUID = intent.getStringExtra("pushUID")
                        // Missing extras fall back to messageNumber 1 and time 0, so
                        // showPushDialog always gets non-null values to put on the story intent.
                        val messageNumber = intent.getIntExtra("messageNumber", 1)
                        val time = intent?.getIntExtra("time", 0)
                        val sequenceLanguage = intent.getStringExtra("sequence_language")
                        val pushSequenceChannel = intent.getStringExtra("sequence_channel")
                        showPushDialog(title, message, actionName, pushUID, messageNumber, time)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("SignIn", "activity onActivityResult")
        // Code 303 only resets the feed to IgnoreState, whatever the result code.
        if (requestCode == 303) {
            feedViewModel.emitState(IgnoreState)
        }
        if (requestCode == 202) {
            // A successful registration result must carry email and password extras, which are
            // forwarded to the GDPR sheet with no access token. Any other result code only
            // restores the account or overlay state.
            if (resultCode == Activity.RESULT_OK) {
                showGDPR(data!!.getStringExtra("email")!!, data.getStringExtra("password")!!, null)
            } else {
                Log.d("GDPR", "showAccount from activity result")
                showAccountAfterRegister()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume up is reported to the feed, but the event is still handed to super and so is not
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            feedViewModel.processIntent(VolumeUpClick)
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shows the not-eligible dialog and then the profile screen in the same call.
     */
    override fun cantRegister() {
        showDialog(getString(R.string.not_elligible), getString(R.string.sorry))
        showAccount()
    }

    /**
     * This acts only while the account tab is selected. The profile and settings fragments are
     * removed by tag, then showAccount loads a new ProfileFragment; the ProfileFragment tag is the
     * class's simple name, set in loadFragment.
     */
    override fun onLogOut() {
        if (homeNavigation.selectedItemId == R.id.account) {
            val fragment = supportFragmentManager.findFragmentByTag("ProfileFragment")
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }

            val settingsFragment = supportFragmentManager.findFragmentByTag("SettingsFragment")
            if (settingsFragment != null) {
                supportFragmentManager.beginTransaction().remove(settingsFragment).commit()
            }

            showAccount()
        }
    }

    /**
     * The account or overlay state is restored first, then the GDPR bottom sheet opens with the
     * three values as arguments; a null value is stored under its key as null.
     */
    override fun showGDPR(email: String?, password: String?, accessToken: String?) {
        Log.d("GDPR", "show GDPR $email")
        showAccountAfterRegister()

        val gdpr = GDPRBottomSheetFragment()
        val bundle = Bundle()
        bundle.putString("email", email)
        bundle.putString("password", password)
        bundle.putString("accessToken", accessToken)
        gdpr.arguments = bundle
        gdpr.show(supportFragmentManager, gdpr.tag)
    }

    override fun register(email: String?, password: String?, accessToken: String?) {
        // The progress overlay stays visible until one of the four callbacks below fades it out.
        UiHelper.animateView(progressOverlay, View.VISIBLE, 100f, 300)

        // The Facebook path is taken when an access token is given or when no email is given. For
        // example, register(email, password, null) with a non-null email takes the email path, and
        // register(null, null, token) takes the Facebook path. Both paths register, track the
        // signup type, then log in with the returned session token.
        if (accessToken != null || email == null) {
            service.authRegisterFacebook(RegisterFBParams(accessToken!!)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ token ->
                    analytics.trackSignupCompleted(SignupType.FACEBOOK)

                    // Login starts only after registration succeeds. A login failure hides the
                    // overlay and shows the unknown-error alert without calling
                    // showAccountAfterRegister.
                    authenticationRepository.loginUserWithToken(token.sessionToken!!)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ user ->

                            UiHelper.animateView(
                                progressOverlay,
                                View.GONE,
                                0f,
                                300
                            )
                            // On login success the overlay fades out, then the profile is reloaded
                            // or the interstitial is removed.
                            showAccountAfterRegister()

                        }, { error ->
                            UiHelper.animateView(
                                progressOverlay,
                                View.GONE,
                                0f,
                                300
                            )
                            UiHelper.showAlertDialog(
                                getString(R.string.login_password_unknown_login_error),
                                this
                            )
                        })
                }, { error ->
                    showAccountAfterRegister()
                    // A registration failure still calls showAccountAfterRegister before the
                    // invalid-credentials alert, so overlays are cleared on this path too.
                    UiHelper.showAlertDialog(
                        getString(R.string.login_password_invalid_credentials_error),
                        this
                    )
                    UiHelper.animateView(
                        progressOverlay,
                        View.GONE,
                        0f,
                        300
                    )
                })
        } else {
            // This path mirrors the Facebook one but sends email, password and access token. The
            // token is always null here, since a non-null token would have taken the branch above.
            service.authRegister(RegisterParams(email!!, password, accessToken)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ token ->
                    analytics.trackSignupCompleted(SignupType.EMAIL)

                    authenticationRepository.loginUserWithToken(token.sessionToken!!)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ user ->

                            UiHelper.animateView(progressOverlay, View.GONE, 0f, 300)
                            showAccountAfterRegister()

                        }, { error ->
                            UiHelper.animateView(progressOverlay, View.GONE, 0f, 300)
                            UiHelper.showAlertDialog(
                                getString(R.string.login_password_unknown_login_error),
                                this
                            )
                        })
                }, { error ->
                    showAccountAfterRegister()
                    UiHelper.showAlertDialog(
                        getString(R.string.login_password_invalid_credentials_error),
                        this
                    )
                    UiHelper.animateView(progressOverlay, View.GONE, 0f, 300)
                })
        }
    }

    private fun isAlreadySelected(@IdRes menuItemId: Int): Boolean {
        return homeNavigation.selectedItemId == menuItemId
    }

    /**
     * HookedDialog.createDialog takes the message before the title, which is the order this
     * helper's parameters use.
     */
    private fun showDialog(message: String, title: String) {
        val transaction = supportFragmentManager.beginTransaction()
        HookedDialog.createDialog(message, title).show(transaction, "dialog")
    }

    /**
     * Unlike showAccountAfterRegister, this always loads the profile, whichever tab is selected.
     */
    private fun showAccount() {
        Log.d("GDPR", "showAccount")
        showProfileWithoutSignIn()
        analytics.trackProfileShown()
    }

    /**
     * On the account tab the profile is reloaded; on any other tab only the
     * SignInInterstitialFragment overlay is removed, and the current tab's fragment stays.
     * commitAllowingStateLoss lets this run from network callbacks and activity results that may
     * arrive after state was saved.
     */
    private fun showAccountAfterRegister() {
        Log.d("GDPR", "showAccount after register")
        if (homeNavigation.selectedItemId == R.id.account) {
            showProfileWithoutSignIn()
            analytics.trackProfileShown()
        } else {
            Log.d("GDPR", "showAccount after register remove fragment")
            val fragment = supportFragmentManager.findFragmentByTag("SignInInterstitialFragment")
            if (fragment != null) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(fragment)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Loads a fresh profile, then removes any SignInFragment overlay, found by the tag that
     * showSignIn gives it.
     */
    private fun showProfileWithoutSignIn() {
        loadFragment(ProfileFragment())

        val signIn = supportFragmentManager.findFragmentByTag("SignInFragment")
        if (signIn != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(signIn)
            transaction.commitAllowingStateLoss()
            Log.d("GDPR", "showProfileWithoutSignIn remove signin")

        }
    }

    /**
     * The fragment is added rather than replaced, so the sign-in screen slides in over the current
     * fragment, which stays in the container underneath.
     */
    fun showSignIn() {
        val transaction = supportFragmentManager.beginTransaction()
        Log.d("Transition", "signin enter right fade out")
        transaction.setCustomAnimations(R.anim.enter_right_home, R.anim.fade_out_home)

        transaction.add(R.id.container, SignInFragment(), "SignInFragment")
        transaction.commit()
    }

    /**
     * Every tab switch sends exit intents to all three view models first, then replaces the
     * container's fragment. The first matching case sets the animation: a profile target enters
     * from the right and a discover target from the left; otherwise, leaving profile enters from
     * the left and leaving discover from the right. For example, discover to profile matches the
     * first case and enters right, while profile to feed matches the third and enters left. With
     * no visible fragment, as on first load, no custom animation is set.
     */
    private fun loadFragment(fragment: Fragment) {
        Log.d("SignIn", "loadFragment")
        feedViewModel.processIntent(ExitFeed)
        profileViewModel.processIntent(ExitProfile)
        discoverViewModel.processIntent(ExitDiscover)
        val transaction = supportFragmentManager.beginTransaction()
        val visibleFragment = getCurrentlyVisibleFragment()
        if (visibleFragment != null) {
            Log.d("Transition", "set transition")
            when {
                fragment is ProfileFragment -> {
                    Log.d("Transition", "1 enter right fade out")
                    transaction.setCustomAnimations(
                            R.anim.enter_right_home,
                            R.anim.fade_out_home
                    )
                }
                fragment is DiscoverFragment -> {
                    Log.d("Transition", "2 enter left fade out")
                    transaction.setCustomAnimations(
                            R.anim.enter_left_home,
                            R.anim.fade_out_home
                    )
                }
                visibleFragment is ProfileFragment -> {
                    Log.d("Transition", "3 enter left fade out")
                    transaction.setCustomAnimations(
                            R.anim.enter_left_home,
                            R.anim.fade_out_home
                    )
                }
                visibleFragment is DiscoverFragment -> {
                    Log.d("Transition", "4 enter right fade out")
                    transaction.setCustomAnimations(
                            R.anim.enter_right_home,
                            R.anim.fade_out_home
                    )
                }
            }
        }

        // The tag is the class's simple name, which is how onLogOut finds "ProfileFragment".
        // commitAllowingStateLoss lets the swap happen even after state was saved.
        transaction.replace(R.id.container, fragment, fragment::class.java.simpleName)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible.
     */
    private fun getCurrentlyVisibleFragment(): Fragment? {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment != null && fragment.isVisible) {
                return fragment
            }
        }
        return null
    }

    private fun showSuperhootDialogIfNeeded() {
        // A one-shot flag: it is cleared with a synchronous commit right after the dialog is
        // shown, so the dialog appears once per grant.
        if (preferences.getBoolean("showSuperhootGranted", false)) {
            val transaction = supportFragmentManager.beginTransaction()
            HookedDialog.createDialog(message = "You’ve been granted Hooked Premium access")
                .show(transaction, "dialog")

            preferences.edit().putBoolean("showSuperhootGranted", false).commit()
        }
    }

    private fun showChatbotPushDialog(uid: String, name: String, message: String, pictureUrl: String,
                                      conversationId: String, path: CHAT_PATH, type: CHATBOT_NOTIFICATION_TYPE) {
        Log.d("Chatbot", "dialog context is ${this}, what about app ${applicationContext}")
        // Only one chatbot dialog is shown at a time; a push that arrives while one with this tag
        // exists is dropped. The dialog's data is saved as JSON under chatbotDialogData before
        // showing, and it stays there until onAcceptChatbot removes it.
        if (supportFragmentManager.findFragmentByTag("dialogChatbot") == null) {
            val chatbotDialogData = ChatbotDialogData(uid, name, message, pictureUrl, conversationId, path, type)
            val chatbotDialogDataJson = Gson().toJson(chatbotDialogData)
            preferences.edit().putString("chatbotDialogData", chatbotDialogDataJson).commit()
            val transaction = supportFragmentManager.beginTransaction()
            ChatbotDialog.createDialog(uid, name, message, pictureUrl, conversationId, path, type).show(transaction, "dialogChatbot")
        }
    }

    private fun showPushDialog(title: String, message: String?, actionName: String?, uid: String?,
            messageNumber: Int?, time: Int?) {
        // Because setCancelable(false) is set below, only the buttons close this dialog. The
        // positive button shows actionName, or Ok when it is null, and opens StoryActivity only
        // when a uid is present; a Cancel button is added only when actionName is set.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setTitle(title)
        if (message != null) {
            builder.setMessage(message)
        }
        builder.setIcon(R.drawable.btn_menu_owl)
        builder.setCancelable(false)

        builder.setPositiveButton(actionName ?: "Ok") { dialog, which ->
            if (uid != null) {
                val intent = Intent(this, StoryActivity::class.java)
                intent.putExtra("storyUID", uid)
                if (messageNumber != null) {
                    intent.putExtra("messageNumber", messageNumber)
                }
                if (time != null) {
                    intent.putExtra("time", time)
                }
                // These extras mark the story as opened from a push, and the PUSH property name is
                // used for both the type and the source.
                intent.putExtra("notification", true)
                intent.putExtra("notificationType", NotificationType.PUSH.propertyName)
                intent.putExtra("notificationSource", NotificationType.PUSH.propertyName)
                intent.putExtra("navigationContext", NavigationContext.OTHER)
                startActivity(intent)
            }
            dialog.cancel()
        }

        if (actionName != null) {
            builder.setNegativeButton("Cancel"
            ) { dialog, which -> dialog.cancel() }
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * The chat is launched first and the saved dialog data is cleared after, so the entry written
     * in showChatbotPushDialog does not outlive an accepted dialog.
     */
    override fun onAcceptChatbot(uid: String, conversationId: String, path: CHAT_PATH, type: CHATBOT_NOTIFICATION_TYPE) {
        startActivity(ChatbotActivity.getChatbotIntent(this, uid, conversationId, path, type))
        preferences.edit().remove("chatbotDialogData").commit()
    }

    companion object {
        var isCreated = false
    }

}
