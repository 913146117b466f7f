/*
 * Runs the app's startup steps as RxJava Singles, mostly on the io scheduler: it loads cached and
 * remote configuration into ConfigHelper and PaywallManager, assigns feature A/B cohorts, picks
 * content and insight story tests, reports the active splits to HookedService and extends the
 * server session every 90 days. SharedPreferences is the state shared between the steps.
 * getABTests stores the picked test uids that confirmSplitTests and getInsightStory read later,
 * and it sets COHORTS_ASSIGNED when it finishes. Request failures are logged and recorded to
 * Crashlytics, then passed on to the subscriber. Side effects inside doOnSuccess run only when a
 * Single is subscribed and succeeds.
 */
package tv.zalbevik.hooked.features.initialization

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.core.network.ABTestsParams
import tv.zalbevik.hooked.core.network.ConfigResponse
import tv.zalbevik.hooked.core.network.ContentSplitTest
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.PutSplitTestsParams
import tv.zalbevik.hooked.core.network.SplitTest
import tv.zalbevik.hooked.core.network.pickStoryWithProbability
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper

/**
 * The context is used only to read A/B test status in confirmSplitTests.
 */
class InitializationRepository(
    private val hookedService: HookedService,
    private val analytics: Analytics,
    private val sharedPreferences: SharedPreferences,
    private val context: Context
) {

    private val TAG = this.javaClass.simpleName
    private val crashlytics = FirebaseCrashlytics.getInstance()

    /**
     * True once getABTests has had a successful run; nothing in this class clears the flag.
     */
    fun areCohortsAlreadyAssigned(): Boolean = sharedPreferences.getBoolean(COHORTS_ASSIGNED, false)

    fun getABTests(): Single<Any> {
        ABTestsParams(force = false)
        return hookedService
            .getSplitTests()
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                Log.d(INITIALISATION_SEQUENCE, "getABTests response Setting abtests")
                val activeTests = it.splitTests
                // A feature test already stored locally keeps its group and is only re-marked
                // active (status 1). An unseen test gets a random group, is saved and is reported
                // to analytics, so a user's group stays the same across launches.
                activeTests.feature.forEach { test ->

                    ABTest.getTestByUID(test.uid).let {
                        if (it != null) {
                            it.status = 1
                            it.update()
                        } else {

                            val assignedGroup = isABTest(test.percentTest)

                            ABTest(test.uid, 1, assignedGroup).save()

                            analytics.trackCohortAssigned(test.uid, assignedGroup == 1)
                        }
                    }
                }

                // Content and insight story tests are picked only for users whose stored language
                // is English or who have no language stored.
                if (isEnglishLanguage) {
                    // A stored uid under either story key skips the pick, so a picked content
                    // story stays fixed.
                    if (!sharedPreferences.contains(STORY_TEST_SCARY) && !sharedPreferences.contains(STORY_TEST_ROMANTIC)) {

                        var pickedContentTest: ContentSplitTest? = null

                        activeTests.content?.let {
                            if (it.isNullOrEmpty()) {
                                pickedContentTest = null
                            } else {
                                pickedContentTest = activeTests.content!!.pickStoryWithProbability()
                            }
                        }

                        // The picked content test's uid is kept under STORY_TEST_SCARY together
                        // with its drop-in-feed flag. When nothing is picked, neither key is
                        // written, so the pick is tried again on the next run.
                        pickedContentTest?.let {
                            sharedPreferences.edit()
                                .putString(STORY_TEST_SCARY, it.uid)
                                .putBoolean(CONTENT_TEST_DROP_IN_FEED, it.dropInFeed).commit()
                        }

                        // Every test except the picked one is stored under a contiguous index. For
                        // content [A, B, C] with B picked, the result is inactiveContentTest_0 = A
                        // and inactiveContentTest_1 = C.
                        var index = 0
                        activeTests.content?.forEach {
                            if (it.uid != pickedContentTest?.uid) {
                                sharedPreferences.edit()
                                    .putString(INACTIVE_CONTENT_TEST + "_" + index, it.uid).commit()
                                index++
                            }
                        }
                    }

                    // The insight test is picked on its own, apart from the content test, and only
                    // while no INSIGHT_TEST key exists.
                    if (!sharedPreferences.contains(INSIGHT_TEST)) {

                        var pickedInsightTest: SplitTest? = null

                        activeTests.insight?.let {
                            if (it.isNullOrEmpty()) {
                                pickedInsightTest = null
                            } else {
                                pickedInsightTest = activeTests.insight!!.pickStoryWithProbability()
                            }
                        }

                        Log.d(INITIALISATION_SEQUENCE, "pick insight ${pickedInsightTest?.uid}")
                        // Putting a null uid removes the key in SharedPreferences, so with no
                        // insight tests the pick is tried again on a later run.
                        sharedPreferences.edit().putString(INSIGHT_TEST, pickedInsightTest?.uid)
                            .commit()

                        var index = 0
                        activeTests.insight?.forEach {
                            if (it.uid != pickedInsightTest?.uid) {
                                sharedPreferences.edit()
                                    .putString(INACTIVE_INSIGHT_TEST + "_" + index, it.uid).commit()
                                index++
                            }
                        }
                    }
                }

                // This is reached for non-English users too, so the flag means the feature cohorts
                // were handled, not that story tests were picked. It is not set when the request
                // fails.
                setCohortsAssigned()
            }
            .doOnError { error ->
                MiscHelper.debug("ABTests error : $error")
                crashlytics.recordException(error)
            }
            .cast(Any::class.java)
    }

    fun confirmSplitTests(data: InitialisationData): Single<InitialisationData> {

        Log.d(INITIALISATION_SEQUENCE, "confirmSplitTests")

        // Only the keys whose status is true are reported as active splits.
        val activeSplits = ABTest.getABTestsStatus(context)
            .filterValues { it == true }
            .keys
            .toList()

        // When the launch carries an insight story uid, the content story test is removed from
        // preferences and reported as null, so it is not sent alongside the insight test.
        // Otherwise the stored content uid, possibly null, is sent.
        val adjustedStoryTest = if (data.insightUid.isNullOrEmpty()) {
            sharedPreferences.getString(STORY_TEST_SCARY, null)
        } else {
            sharedPreferences.edit().remove(STORY_TEST_SCARY).commit()
            null
        }

        val params =
            PutSplitTestsParams(activeSplits, listOf(adjustedStoryTest), data.insightUid)


        // The server response is discarded and the incoming data is passed through unchanged, so
        // this step can chain with the other steps.
        return hookedService
            .putSplitTests(params)
            .subscribeOn(Schedulers.io())
            .map { data }
            .doOnError { error ->
                Log.d("SplitTest", "confirmSplitTests error : $error")
                crashlytics.recordException(error)
            }
    }

    fun getInsightStory(data: InitialisationData): Single<InitialisationData> {
        Log.d("Superhoot", "getInsightStory after superhoot")
        val insightTest = sharedPreferences.getString(INSIGHT_TEST, null)

        // The insight story replaces the launch story only for a user who has read no stories yet;
        // refreshConfig loads countReadStory from preferences.
        return if (insightTest != null && ConfigHelper.countReadStory <= 0) {
            // This runs when the Single is built, not when it is subscribed, so the content story
            // keys are cleared even if the request later fails.
            disableABTestStory()
            hookedService
                .getInsightTestStory(insightTest)
                .subscribeOn(Schedulers.io())
                .map {
                    // Copies the launch fields and puts the fetched story's uid in the last
                    // position.
                    InitialisationData(
                        data.deeplinkUid,
                        data.messageNumber,
                        data.time,
                        data.sequenceChannel,
                        data.sequenceLanguage,
                        it.story.uid
                    )
                }
        } else {
            Log.d(INITIALISATION_SEQUENCE, "getInsightStory is null")
            Single.just(data)
        }
    }

    fun disableABTestStory() {
        // Putting null removes each key, so both story-key checks in getABTests then see the keys
        // as absent.
        sharedPreferences.edit().putString(STORY_TEST_ROMANTIC, null).commit()
        sharedPreferences.edit().putString(STORY_TEST_SCARY, null).commit()
    }

    /**
     * Works in two stages. Cached values are copied from preferences into ConfigHelper at once, so
     * they are in place even if the request fails. The network response then overrides them, and
     * some of the values are written back.
     */
    fun refreshConfig(): Single<Any> {

        crashlytics.log("User refreshConfig")

        // The editor is created now but gets values and is applied only after a successful
        // response, so nothing is written on failure.
        val editor = sharedPreferences.edit()

        ConfigHelper.countReadStory = sharedPreferences
            .getLong("countReadStory", 0L)
        ConfigHelper.isMature = sharedPreferences
            .getBoolean("isMature", false)
        // eu_citizen and kid_under_16 default to -1 when they were never stored.
        ConfigHelper.eu_citizen = sharedPreferences
            .getInt("eu_citizen", -1)
        ConfigHelper.kid_under_16 = sharedPreferences
            .getInt("kid_under_16", -1)

        if (ConfigHelper.countReadStory == 0L) {
            ConfigHelper.countReadStory = sharedPreferences
                .getLong("countReadStory", 0L)
        }

        // Stored as "timestamp:count". The default "0:0" splits into ["0", "0"], which gives a
        // timestamp of 0 and a count of 0.
        val readFreeStory =
            sharedPreferences.getString("countReadFreeStory", "0:0")!!.split(":".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
        ConfigHelper.subscription = sharedPreferences
            .getString("subscription", null)
        ConfigHelper.subscriptionLastCheck = sharedPreferences
            .getLong("subscriptionLastCheck", 0L)
        ConfigHelper.subscriptionRenewal = sharedPreferences
            .getInt("subscriptionRenewal", 0)
        ConfigHelper.subscribeDate = sharedPreferences
            .getLong("subscribeDate", 0L)
        ConfigHelper.storiesToUnlockChannelsCount = sharedPreferences
            .getInt("storiesToUnlockChannelsCount", 1)
        ConfigHelper.freeStoriesPerPeriodCount = sharedPreferences
            .getInt("freeStoriesPerPeriodCount", 1)
        ConfigHelper.countReadFreeStoryTimestamp = readFreeStory[0].toLong()
        ConfigHelper.countReadFreeStory = readFreeStory[1].toLong()
        ConfigHelper.genreId = sharedPreferences
            .getString("genreId", "Popular")
        ConfigHelper.showRateUsIntersticialAfter = sharedPreferences
            .getInt("showRateUsIntersticialAfter", 3)
        // -1 means no sampling decision has been made yet; the remote sample percentage fills it
        // only while it is -1.
        ConfigHelper.userSendsEvents = sharedPreferences
            .getInt("user_sends_event_assignment", -1)

        //Init Config values stored in SharedPreferences
        PaywallManager.refreshConfig(sharedPreferences)

        return hookedService.getConfigurations()
            .subscribeOn(Schedulers.io())
            .doOnSuccess { list: ConfigResponse ->
                //Set config
                ConfigHelper.freeStoriesPerPeriodCount = 1
                ConfigHelper.storiesToUnlockChannelsCount = 1

                for (config in list.configuration) {
                    when (config.key) {
                        FREE_ACCESS -> {
                            ConfigHelper.freeAccess = config.value.toBoolean()
                        }
                        THUMBNAIL_HOVER -> {
                            // The value is in seconds, so "2" becomes 2000 ms.
                            ConfigHelper.thumbnailHoverMs =
                                config.value.toInt() * 1000L
                        }
                        REGISTRATION_INTERSTITIAL -> {
                            ConfigHelper.registrationAfter = config.value.toInt()
                        }
                        PODCAST_INTERSTITIAL -> {
                            ConfigHelper.podcastAfter = config.value.toInt()
                        }
                        "shouldShowTTV2ReleaseAlert" -> {
                            ConfigHelper.shouldShowTTV2ReleaseAlert = config.value.toBoolean()
                        }
                        "forceUpgradeToBuildNumberAndroid" -> {
                            ConfigHelper.forceUpgradeToBuildNumberAndroid = config.value.toInt()
                        }
                        "showRateUsIntersticialAfter" -> {
                            ConfigHelper.showRateUsIntersticialAfter = config.value.toInt()
                        }
                        "freeStoriesPerPeriodCount_android" -> {
                            ConfigHelper.freeStoriesPerPeriodCount = config.value.toInt()
                        }
                        "storiesToUnlockChannelsCount" -> {
                            ConfigHelper.storiesToUnlockChannelsCount = config.value.toInt()
                        }
                        MUX_SAMPLING -> {
                            // This is decided afresh on every refresh, unlike the analytics
                            // sampling below.
                            ConfigHelper.sendVideoDataToMux =
                                toLogOrNotToLog(config.value.toDouble())
                        }
                        "analyticsSamplePercentage_android" -> {
                            // The decision is made once and saved under
                            // user_sends_event_assignment, so a user stays in or out of analytics
                            // across launches. With 0.1, about one user in ten gets 1.
                            if (ConfigHelper.userSendsEvents == -1) {
                                val samplePercentage = config.value.toDouble()
                                MiscHelper.debug("Amplitude Sampling percentage: $samplePercentage")
                                ConfigHelper.userSendsEvents =
                                    if (toLogOrNotToLog(samplePercentage)) 1 else 0

                                if (ConfigHelper.userSendsEvents == 1) {
                                    MiscHelper.debug("Amplitude user should send events")
                                }
                            }
                        }
                        "timerMinDuration" -> {
                            PaywallManager.timerMinDuration = config.value.toInt()
                        }
                        "timerMaxDuration" -> {
                            PaywallManager.timerMaxDuration = config.value.toInt()
                        }
                    }
                }

                // Only these six values are written back here; the other config values are held in
                // memory only.
                editor.putInt(
                    "showRateUsIntersticialAfter",
                    ConfigHelper.showRateUsIntersticialAfter
                )
                editor.putInt("freeStoriesPerPeriodCount", ConfigHelper.freeStoriesPerPeriodCount)
                editor.putInt(
                    "storiesToUnlockChannelsCount",
                    ConfigHelper.storiesToUnlockChannelsCount
                )
                editor.putInt("timerMaxDuration", PaywallManager.timerMaxDuration)
                editor.putInt("timerMinDuration", PaywallManager.timerMinDuration)
                editor.putInt("user_sends_event_assignment", ConfigHelper.userSendsEvents)
                // apply writes asynchronously, unlike the commit calls elsewhere in this class.
                editor.apply()

                Log.d("Mux", "send to mux: ${ConfigHelper.sendVideoDataToMux}")
                Log.d("FreeAccess", ConfigHelper.freeAccess.toString())
            }
            .doOnError { error ->
                Log.d(TAG, "Config error : $error")
                crashlytics.recordException(error)
            }
            .cast(Any::class.java)
    }

    /**
     * This request sets no subscribeOn here, so it runs on whatever scheduler the caller
     * subscribes on.
     */
    fun extendSessionIfNeeded(): Single<Any> {

        Log.d(INITIALISATION_SEQUENCE, "extendSessionIfNeeded")

        // 0 when no install time is stored.
        val appInstalled = sharedPreferences.getLong("appInstaled", 0L)

        initialiseLastSession(appInstalled)

        // Example: with the app installed at time T, the refresh time is seeded to T, and the
        // extension is first requested on a call at or after T plus 90 days. A success restarts
        // the window from the current time.
        if (appInstalled != 0L && shouldExtendSession()) {
            return hookedService.extendSession()
                .doOnSuccess {
                    Log.d(INITIALISATION_SEQUENCE, "Extend session success")
                    sharedPreferences.edit()
                        .putLong(LAST_SESSION_REFRESH, System.currentTimeMillis())
                        .commit()
                }
                .doOnError {
                    Log.d(INITIALISATION_SEQUENCE, "Extend session error : $it")
                    crashlytics.recordException(it)
                }
        } else {
            // There is nothing to do, so a placeholder is emitted and the startup chain continues.
            return Single.just(Any())
        }
    }

    private fun initialiseLastSession(appInstalled: Long) {
        // Seeds the refresh time once, from the install time when it is known and from the current
        // time otherwise, so the 90-day window has a start point.
        if (sharedPreferences.getLong(LAST_SESSION_REFRESH, 0L) == 0L) {
            var fakeTime =
                if (appInstalled == 0L) {
                    System.currentTimeMillis()
                } else {
                    appInstalled
                }
            sharedPreferences.edit().putLong(LAST_SESSION_REFRESH, fakeTime).commit()
        }
    }

    private fun shouldExtendSession(): Boolean {
        val lastSessionCheck = sharedPreferences.getLong(LAST_SESSION_REFRESH, 0L)
        // An unseeded refresh time never triggers an extension.
        if (lastSessionCheck == 0L) {
            return false
        } else {
            // 90 days in milliseconds
            return lastSessionCheck + 7776000000L <= System.currentTimeMillis()
        }
    }

    /**
     * Math.random returns a value in [0, 1), so percent is a fraction. 0.25 puts about a quarter
     * of new users in group 1, and 1.0 puts all of them there.
     */
    private fun isABTest(percent: Double) = if (percent >= Math.random()) 1 else 0

    /**
     * A missing language defaults to "en" and so counts as English.
     */
    private val isEnglishLanguage
        get() = when (sharedPreferences.getString("language", "en")) {
            "en" -> true
            else -> false
        }

    /**
     * Uses the same draw as isABTest: the result is true with a chance of about samplingPercentage
     * and always true at 1.0 or above.
     */
    fun toLogOrNotToLog(samplingPercentage: Double): Boolean {
        return samplingPercentage >= Math.random()
    }

    private fun setCohortsAssigned() {
        sharedPreferences.edit()
            .putBoolean(COHORTS_ASSIGNED, true)
            .commit()
    }
}
