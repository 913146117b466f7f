/*
 * Runs app startup behind the splash screen as one RxJava chain on an IO thread: it registers the
 * messaging token and installation, prepares the user, refreshes config, restores any purchase,
 * redeems a superhoot invitation, extracts deeplink story data, assigns and confirms A/B cohorts
 * and fetches an insight story. On success, on the main thread, analytics are set up, and then
 * either the launch paywall opens or continueInitialization picks the next screen: chatbot, a
 * notification deeplink, StoryActivity or HomeActivity. The InitialisationData is saved to
 * preferences before the paywall opens, and onActivityResult reads it back to resume routing. Any
 * failure shows a retry dialog that restarts the whole chain. onNewIntent replaces the intent and
 * restarts, and the single disposable field keeps only one chain alive.
 */
package tv.zalbevik.hooked.features.initialization

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonParser

import io.branch.referral.Branch
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.ext.getFullName

import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.EventPublisher
import tv.zalbevik.hooked.core.HookedDialog
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.features.authentication.AuthenticationRepository
import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.CHAT_PATH
import tv.zalbevik.hooked.features.chatbot.ChatbotActivity
import tv.zalbevik.hooked.features.notifications.NotificationType
import tv.zalbevik.hooked.features.paywall.BillingManager
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.features.story.StoryActivity
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper

/**
 * The injected fields use Koin's inject delegate, so each dependency is resolved on its first use
 * rather than at construction.
 */
class SplashActivity : AppCompatActivity() {

    private val TAG = SplashActivity::class.getFullName()
    private val billingManager: BillingManager by inject()
    private val analytics: Analytics by inject()
    private val paywallManager: PaywallManager by inject()
    private val eventPublisher: EventPublisher by inject()
    private val authenticationRepository: AuthenticationRepository by inject()
    private val initializationRepository: InitializationRepository by inject()
    private val preferences: SharedPreferences by inject()
    /**
     * Holds the startup chain currently running; startApp disposes it before replacing it, and
     * onDestroy disposes it.
     */
    private var disposable: Disposable? = null
    private val crashlytics = FirebaseCrashlytics.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Log.d(TAG, "Branch create")
        startApp()
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            Log.d(TAG, "new Intent set")
            // The chain reads intent in handleComingFromDeeplink,
            // handleSuperhootInvitationIfItExists and continueInitialization, so the new intent
            // must be set before startApp runs again.
            setIntent(intent)
            // Branch is re-initialised with the new intent's data before the chain restarts and
            // reads Branch's referring params again.
            Branch.sessionBuilder(this).withData(intent.data).reInit()
            startApp()
        }
    }

    override fun onDestroy() {
        MiscHelper.debug("Splash onDestroy")
        // Disposing stops the chain so its success or error callbacks do not run against a
        // destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("PaywallActivity", "onActivityResult $resultCode")
        // 101 is the request code startApp uses when it opens the launch paywall; other request
        // codes are ignored.
        if (requestCode == 101) {
            when (resultCode) {
                // Result codes 200 and 10 both resume startup. The data is reloaded from
                // preferences because startApp stored it there before opening the paywall; if
                // nothing was stored, continueInitialization receives null and routes with no
                // deeplink.
                200, 10 -> {
                    Log.d("PaywallActivity", "onActivityResult $resultCode")
                    preferences.edit().putBoolean("launchPaywallShown", true).apply()
                    val initData = preferences.getString("InitialisationData", null)
                    val initialisationData = if (initData != null) Gson().fromJson(
                        initData,
                        InitialisationData::class.java
                    ) else null
                    continueInitialization(initialisationData)
                }
                // Code 13 closes the splash without routing anywhere; any other result code leaves
                // the splash open and does nothing.
                13 -> {
                    Log.d("PaywallActivity", "onActivityResult superhoot bypass")
                    finish()
                }
            }
        }
    }

    private fun startApp() {
        Log.d(TAG, "startApp")
        crashlytics.log("Splash start app")
        // Prevents two chains running at once when a retry or a new intent calls startApp while an
        // earlier run is still in flight.
        disposable?.dispose()
        // Each step starts only after the previous Single succeeds, and any error skips straight
        // to the error callback. Values from the early steps are discarded; from
        // handleComingFromDeeplink onward an InitialisationData is threaded through the cohort
        // steps and the insight fetch, and what confirmCohortsToServer emits is what subscribe
        // receives.
        disposable = authenticationRepository.getFirebaseMessagingToken()
            .flatMap { authenticationRepository.handleInstallation(it) }
            .flatMap { authenticationRepository.ensureUserIsReady() }
            .flatMap { initializationRepository.refreshConfig() }
            .flatMap { initializationRepository.extendSessionIfNeeded() }
            .flatMap { retrieveExistingSubscription() }
            .flatMap { handleSuperhootInvitationIfItExists() }
            .flatMap { handleComingFromDeeplink() }
            .flatMap { assignCohortsIfNeeded(it) }
            .flatMap { initializationRepository.getInsightStory(it) }
            .flatMap { confirmCohortsToServer(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ initializationData ->
                Log.d("Superhoot", "initialize after superhoot")
                // Analytics are initialised on both branches below, before either the paywall or
                // the next screen can send events.
                initializeAnalytics()
                // The launch paywall is considered only when no insight story came back; a null or
                // empty insightUid both count as missing.
                if (initializationData.insightUid.isNullOrEmpty() && paywallManager.isLaunchPaywallShowing()) {
                    Log.d("InitialisationSequence", "launch paywall")
                    val jsonInitData = Gson().toJson(initializationData)
                    // commit writes the data synchronously before the paywall starts;
                    // onActivityResult reads this same key back after the paywall returns.
                    preferences.edit().putString("InitialisationData", jsonInitData).commit()
                    val intent = PaywallActivity.newIntent(
                        this,
                        PaywallType.LAUNCH,
                        null,
                        null
                    )
                    startActivityForResult(intent, 101)
                } else {
                    continueInitialization(initializationData)
                }
            }, { error ->
                Log.d("InitialisationSequence", "Initialization failed: $error")
                crashlytics.recordException(error)
                // The error dialog title depends on connectivity: a no-internet text when offline,
                // a generic error otherwise.
                if (!MiscHelper.isInternetAvailable(this)) {
                    showTryAgainDialog(R.string.InternetErrorText)
                } else {
                    showTryAgainDialog(R.string.generic_error)
                }
            })
        // Runs on every startApp, including retries and new intents, right after subscribing; it
        // does not wait for the chain.
        billingManager.init()
    }

    /**
     * Tries three sources in order and keeps the first that yields a non-empty deeplinkUid: an
     * ACTION_VIEW intent URI, then Branch's latest referring params, then the branch_data extra.
     * The third result is returned even when it is empty, so this always emits an
     * InitialisationData and never fails.
     */
    private fun handleComingFromDeeplink(): Single<InitialisationData> {
        val bundle = intent?.extras
        // branchData is only logged here; the third source re-reads the same extra.
        val branchData = bundle?.getString("branch_data")
        Log.d("InitialisationSequence", "branch data : $branchData")
        val intentData = handleIntent(intent)
        return if (!intentData.deeplinkUid.isNullOrEmpty()) {
            Log.d("InitialisationSequence", "branch data from first method")
            Single.just(intentData)
        } else {
            Log.d(TAG, "branch session builder")
            val branchParams = Branch.getInstance()?.latestReferringParams
            var initData =
                if (branchParams != null) handleBranchParamsFromBranch(branchParams) else null
            if (initData == null) {
                initData = InitialisationData()
            }
            if (!initData.deeplinkUid.isNullOrEmpty()) {
                Log.d("InitialisationSequence", "branch data from second method")
                Single.just(initData)
            } else {
                val intentData = handleBranchParamsFromIntent()
                Log.d(
                    "InitialisationSequence",
                    "branch data from third method is ${intentData.deeplinkUid}"
                )
                Single.just(intentData)
            }
        }
    }

    /**
     * Fetches A/B tests only when cohorts are not yet assigned. A deeplinked user is then taken
     * out of the story test; the check is != null, so even an empty deeplinkUid triggers it. The
     * data passes through unchanged.
     */
    private fun assignCohortsIfNeeded(initializationData: InitialisationData): Single<InitialisationData> {
        crashlytics.log("User assignCohortsIfNeeded")
        Log.d("InitialisationSequence", "assignCohortsIfNeeded")
        return if (!initializationRepository.areCohortsAlreadyAssigned()) {
            initializationRepository.getABTests().map {
                if (initializationData.deeplinkUid != null) {
                    initializationRepository.disableABTestStory()
                }
                initializationData
            }
        } else {
            Single.just(initializationData)
        }
    }

    private fun confirmCohortsToServer(initializationData: InitialisationData): Single<InitialisationData> {
        Log.d("InitialisationSequence", "confirmCohortsToServer")
        // Whatever this Single emits becomes the initializationData handed to the subscribe
        // callback in startApp.
        return initializationRepository.confirmSplitTests(initializationData)
    }


    /**
     * Routing priority: forced upgrade stops everything, then an insight story, then a chatbot
     * notification, then an actionable notification URL, and finally init with any deeplink data.
     * initializationData is null when the paywall returned but nothing was saved.
     */
    private fun continueInitialization(initializationData: InitialisationData? = null) {
        if (MiscHelper.checkForceUpgrade(this)) {
            // The splash stays on screen behind the upgrade notice.
            showSuperhootErrorIfNeeded()
            return
        }
        Log.d(
            "InitialisationSequence",
            "continueInitialization ${initializationData?.insightUid}"
        )
        // An insight story opens directly with no message number, ignoring any deeplink or
        // notification extras.
        if (initializationData?.insightUid != null) {
            launchActivity(initializationData.insightUid, null)
        } else {
            intent.extras?.let {
                Log.d(
                    "Messaging",
                    "type:${it.getString("notificationType")} ${ABTest.isThisTestScenario(
                        "chatbot_hfa",
                        this
                    )}  extras $it"
                )
                // The chatbot route is taken only when the chatbot_hfa test scenario is active and
                // the notification type matches CHATBOT. It returns without calling init, so
                // launchActivity and its finish are not reached on this path.
                if (ABTest.isThisTestScenario("chatbot_hfa", this) && it.getString(
                        "notificationType"
                    ) == NotificationType.CHATBOT.propertyName
                ) {
                    Log.d("Messaging", "splash notification from chatbot")
                    val conversationId = it.getString("conversationId")!!
                    val conversationPath = it.getSerializable(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type) as CHATBOT_NOTIFICATION_TYPE
                    val identityUid = it.getString("identityUid")!!
                    Log.d("Messaging", "notification from chatbot : $conversationId")
                    startActivity(
                        ChatbotActivity.getChatbotIntent(
                            this,
                            identityUid,
                            conversationId,
                            CHAT_PATH.NOTIFICATION_CENTER,
                            conversationPath
                        )
                    )
                    return
                } else {
                    // The else branch uses return@let, which leaves only the let block, so
                    // notifications of any other type still fall through to init below.
                    val type = it.getString("type")
                    if (type != null && type.equals("actionableURL", ignoreCase = true)) {
                        Log.d("Notification", "is actionnable")
                        val actionURL = it.getString("actionURL")
                        if (actionURL != null) {
                            Log.d("Notification", "has deeplink $actionURL")
                            // A true result means init has already launched the story from the
                            // URL; a false result (the URL has no path segment) falls through to
                            // init with the pipeline's data.
                            if (handleDeeplinkFromNotification(Uri.parse(actionURL))) return
                        }
                    } else return@let
                }
            }
            // With null initializationData every argument is null, which sends launchActivity
            // toward the home screen unless a story-test sequence or story mode applies.
            init(
                initializationData?.deeplinkUid,
                initializationData?.messageNumber,
                initializationData?.time,
                initializationData?.sequenceChannel,
                initializationData?.sequenceLanguage
            )
        }
    }

    private fun initializeAnalytics() {
        analytics.initialize()
        // Opt-out is read from preferences with a default of false, so users who never chose are
        // opted in.
        if (preferences.getBoolean("data_privacy_opt_out", false))
            analytics.optOut()
        else
            analytics.optIn()
        // The install and launch events are sent only when the ConfigHelper checks return true.
        if (ConfigHelper.checkAndSetFirstInstall(this)) {
            analytics.trackAppInstalled()
        }
        if (ConfigHelper.checkAndSetAppLaunch(this)) {
            analytics.trackAppLaunched()
        }
    }

    /**
     * Common entry before launching: a non-null deeplinkUID removes the user from the story A/B
     * test and is recorded for analytics, the default channel is set, and then launchActivity
     * receives all fields unchanged.
     */
    private fun init(
        deeplinkUID: String?, messageNumber: Int? = null, time: Int? = null,
        channel: String? = null, lang: String? = null, fromNotification: Boolean = false
    ) {
        if (deeplinkUID != null) {
            initializationRepository.disableABTestStory()
            analytics.addFtuxDeeplink(deeplinkUID)
        }
        Log.d(TAG, "init")
        ConfigHelper.setDefaultChannel(this, "zalbevik_android")

        launchActivity(deeplinkUID, messageNumber, time, channel, lang, fromNotification)
    }

    /**
     * Emits Any() when no superhoot invitation is found; otherwise it returns the redemption
     * Single, whose error fails the startup chain and brings up the retry dialog.
     */
    private fun handleSuperhootInvitationIfItExists(): Single<Any> {
        Log.d("Superhoot", "action: ${intent.action} data: ${intent.data}")
        Log.d("Superhoot", "latest params : ${Branch.getInstance()?.latestReferringParams}")

        // The Branch session is started with the current intent data on every chain run, before
        // the referring params are read.
        Branch.sessionBuilder(this).withData(intent.data).init()

        // Branch params are checked first; the branch_data extra is consulted only when they yield
        // no invitation.
        var invitation: String? = Branch.getInstance()?.latestReferringParams?.let {
            this.getInvitationIfItExists(it)
        }

        if (invitation == null) {
            val branchData = intent.extras?.getString("branch_data")
            Log.d("Superhoot", "branch data: $branchData")

            if (branchData == null) {
                Log.d("Superhoot", "no deeplink")
                return Single.just(Any())
            }
            invitation = getInvitationIfItExists(branchData)
        }

        if (invitation == null) {
            Log.d("Superhoot", "invit is null")
            return Single.just(Any())
        }

        Log.d("Superhoot", "let's redeem")
        return authenticationRepository.redeemSuperhootInvitation(invitation)
    }

    /**
     * retry(3) resubscribes up to three more times, so there are up to four attempts in all; any
     * remaining error is swallowed as Any(), so a failed subscription lookup never blocks startup.
     */
    private fun retrieveExistingSubscription(): Single<Any> =
        billingManager.automaticallyRetrieveExistingSubscription()
            .retry(3)
            .onErrorReturnItem(Any())

    private fun showTryAgainDialog(errorTitle: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(errorTitle))

        // Try again restarts the whole chain from the messaging token, not just the step that
        // failed.
        builder.setPositiveButton(getString(R.string.main_tryAgain)) { dialog, _ ->
            dialog.dismiss()

            MiscHelper.debug("startApp")
            startApp()
        }

        builder.setNegativeButton(getString(R.string.splash_cancel)) { dialog, _ ->
            dialog.cancel()
            // Cancel closes the splash without routing anywhere.
            finish()
        }

        val alert = builder.create()
        alert.setCanceledOnTouchOutside(false)
        // The dialog is not shown once the activity is finishing.
        if (!isFinishing) alert.show()
    }

    private fun isUserEnglish(): Boolean {
        return preferences.getString("language", "en") == "en"
    }

    /**
     * Parses branch_data with Gson; input that is not a JSON object throws, and because this runs
     * inside the startup chain the throw reaches its error callback. It returns resource_id only
     * when resource_type equals superhoot, and null when resource_id is missing.
     */
    private fun getInvitationIfItExists(data: String): String? {
        Log.d("Superhoot", "branch string from intent = $data")

        val jsonParser = JsonParser()
        val obj = jsonParser.parse(data).asJsonObject

        val isSuperhoot = obj.get("resource_type")?.asString == "superhoot"
        if (!isSuperhoot) {
            Log.d("Superhoot", "not a superhoot deeplink")
            return null
        }

        val invitationID = obj.get("resource_id")?.asString
        Log.d("Superhoot", "invitation id : $invitationID")

        return invitationID
    }

    /**
     * Missing keys raise JSONException and become null. Example: resource_type superhoot with
     * resource_id abc gives abc; resource_type story gives null; superhoot with no resource_id
     * also gives null.
     */
    private fun getInvitationIfItExists(json: JSONObject): String? {
        Log.d("Superhoot", "branch json = $json")

        val isSuperhoot = try {
            json.getString("resource_type")
        } catch (e: JSONException) {
            null
        }

        if (isSuperhoot != "superhoot") {
            Log.d("Superhoot", "not a superhoot deeplink")
            return null
        }

        val invitationID = try {
            json.getString("resource_id")
        } catch (e: JSONException) {
            null
        }

        Log.d("Superhoot", "invitation id : $invitationID")

        return invitationID
    }

    /**
     * Uses the URI's last path segment as the story uid and parses numeric query values with
     * toIntOrNull. Example: last segment abc with time=30 and message_number=x gives uid abc, time
     * 30 and messageNumber null. A URI with no path segment gives empty data.
     */
    private fun handleDeeplink(data: Uri): InitialisationData {
        val channelID = data.lastPathSegment
        val time = data.getQueryParameter("time")?.toIntOrNull()
        val messageNumber = data.getQueryParameter("message_number")?.toIntOrNull()
        val sequenceLanguage =
            data.getQueryParameter("sequence_language")?.toString()
        val sequenceChannel =
            data.getQueryParameter("sequence_channel")?.toString()
        if (channelID == null) return InitialisationData()
        Log.d(
            "InitialisationSequence",
            "deeplink uid:$channelID mess:$messageNumber time:$time lang:$sequenceLanguage"
        )
        return InitialisationData(
            channelID,
            messageNumber,
            time,
            sequenceChannel,
            sequenceLanguage
        )
    }

    /**
     * Parses the URI the same way as handleDeeplink but launches at once through init with
     * fromNotification true. It returns false only when there is no path segment, which tells
     * continueInitialization to fall through.
     */
    private fun handleDeeplinkFromNotification(data: Uri): Boolean {
        val channelID = data.lastPathSegment
        val time = data.getQueryParameter("time")?.toIntOrNull()
        val messageNumber = data.getQueryParameter("message_number")?.toIntOrNull()
        val sequenceLanguage =
            data.getQueryParameter("sequence_language")?.toString()
        val sequenceChannel =
            data.getQueryParameter("sequence_channel")?.toString()
        if (channelID == null) return false
        Log.d(
            "InitialisationSequence",
            "deeplink uid:$channelID mess:$messageNumber time:$time lang:$sequenceLanguage"
        )
        init(
            channelID,
            messageNumber,
            time,
            sequenceChannel,
            sequenceLanguage,
            true
        )
        return true
    }

    private fun handleIntent(intent: Intent): InitialisationData {
        Log.d("InitialisationSequence", " handleIntent")
        val action = intent.action
        val data = intent.data
        // Only ACTION_VIEW intents that carry data are parsed; any other intent yields empty data,
        // so the Branch sources are tried next.
        if (Intent.ACTION_VIEW != action || data == null)
            return InitialisationData()
        return handleDeeplink(data)
    }

    private fun handleBranchParamsFromIntent(): InitialisationData {
        Log.d("InitialisationSequence", " handleBranchParams")
        // Reads branch_data as JSON with Gson. A missing story_id returns empty data from the
        // whole function through the inline let. The default channel is set only when a story_id
        // is present.
        return intent.extras?.getString("branch_data")
            ?.let {
                val json = JsonParser().parse(it).asJsonObject
                val uid = json.get("story_id")?.asString ?: return InitialisationData()
                ConfigHelper.setDefaultChannel(this, "zalbevik_android")
                val messageNumber = json.get("message_number")?.asInt
                val time = json.get("time")?.asInt
                val sequenceChannel =
                    json.get("sequence_channel")?.asString
                val sequenceLanguage =
                    json.get("sequence_language")?.asString
                Log.d(
                    "InitialisationSequence",
                    " branch story $uid $messageNumber $time $sequenceChannel $sequenceLanguage"
                )

                InitialisationData(
                    uid,
                    messageNumber,
                    time,
                    sequenceChannel,
                    sequenceLanguage,
                )
            } ?: InitialisationData()
    }

    /**
     * org.json's getString and getInt throw JSONException on missing or unconvertible values. A
     * missing story_id makes the whole result empty, while each optional field just becomes null.
     */
    private fun handleBranchParamsFromBranch(branchParams: JSONObject): InitialisationData {
        val uid = try {
            branchParams.getString("story_id")
        } catch (e: JSONException) {
            return InitialisationData()
        }
        Log.d(TAG, "branch has uid : $uid")
        ConfigHelper.setDefaultChannel(this, "zalbevik_android")
        val messageNumber = try {
            branchParams.getInt("message_number")
        } catch (e: JSONException) {
            null
        }
        val time = try {
            branchParams.getInt("time")
        } catch (e: JSONException) {
            null
        }
        val sequenceChannel = try {
            branchParams.getString("sequence_channel")
        } catch (e: JSONException) {
            null
        }
        val sequenceLanguage = try {
            branchParams.getString("sequence_language")
        } catch (e: JSONException) {
            null
        }
        Log.d(
            "InitialisationSequence",
            " branch story $uid  $messageNumber $time $sequenceChannel $sequenceLanguage"
        )
        return InitialisationData(
            uid,
            messageNumber,
            time,
            sequenceChannel,
            sequenceLanguage,
        )
    }

    /**
     * Shows a stored superhoot error message once, then removes the key so it is not shown again;
     * it is called only on the forced-upgrade path.
     */
    private fun showSuperhootErrorIfNeeded() {
        val errorMessage = preferences.getString("showSuperhootError", null)
        if (errorMessage != null) {
            supportFragmentManager.beginTransaction().let {
                HookedDialog.createDialog(errorMessage).show(it, "dialog")
            }
            preferences.edit().remove("showSuperhootError").apply()
        }
    }

    private fun launchActivity(
        uid: String?,
        messageNumber: Int?,
        time: Int? = null,
        channel: String? = null,
        lang: String? = null,
        fromNotification: Boolean = false
    ) {
        crashlytics.log("Start with default: ${ConfigHelper.getDefaultChannel(this)}")
        crashlytics.log("Start with genreID: ${ConfigHelper.genreId}")
        val deviceId = analytics.amplitudeDeviceId
        // A null device id is stored as an empty string so the Crashlytics key is always set.
        crashlytics.setCustomKey("DeviceID", deviceId ?: "")

        // Queued events and pending billing acknowledgements and consumptions are retried on every
        // launch, whichever screen follows.
        eventPublisher.queueUnsentEvents()
        billingManager.retryAcknowledgment()
        billingManager.retryConsume()
        var intent = Intent(this, HomeActivity::class.java)
        val uidSequence = preferences.getString("StoryTestUID_scary", null)
        Log.d(TAG, "uid: $uid sequence: $uidSequence")
        // An empty stored sequence uid counts as no sequence.
        val isSequenceExist = !uidSequence.isNullOrEmpty()
        val contentTestDropInFeed = preferences.getBoolean("contentTestDropInFeed", false)
        val storyMode = ConfigHelper.isStoryMode(this)
        // StoryActivity is chosen when a uid is given, when a story-test sequence exists and is
        // not dropped into the feed, or when story mode is on; otherwise HomeActivity opens with
        // no extras. Example: uid null, sequence abc and contentTestDropInFeed true give
        // HomeActivity unless story mode is on.
        if (uid != null || (isSequenceExist && !contentTestDropInFeed) || storyMode) {
            intent = Intent(this, StoryActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            Log.d(TAG, "put extra $uid")
            // Extras are added only for non-null values, so StoryActivity can tell an absent value
            // from zero.
            uid?.let { intent.putExtra("storyUID", it) }
            time?.let { intent.putExtra("time", it) }
            messageNumber?.let { intent.putExtra("messageNumber", it) }
            channel?.let { intent.putExtra("sequence_channel", it) }
            lang?.let { intent.putExtra("sequence_language", it) }
            // Notification launches are tagged as push with navigation context OTHER; every other
            // story launch uses context CHANNEL.
            if (fromNotification) {
                intent.putExtra(
                    "notification",
                    true
                )
                intent.putExtra(
                    "notificationType",
                    NotificationType.PUSH.propertyName
                )
                intent.putExtra(
                    "notificationSource",
                    NotificationType.PUSH.propertyName
                )
                intent.putExtra(
                    "navigationContext",
                    NavigationContext.OTHER
                )
            } else {
                intent.putExtra("navigationContext", NavigationContext.CHANNEL)
            }
        }

        startActivity(intent)
        // The splash finishes after starting the next screen, so it does not remain in the back
        // stack.
        finish()
    }
}
