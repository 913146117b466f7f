/*
 * Decides whether the user may read, watch, skip, exit or listen to stories, and runs a countdown
 * paywall that blocks reading and watching until a randomly sized timer runs out. Timer and
 * audio-credit state lives in the companion object, shared by every instance, and is mirrored to
 * SharedPreferences; refreshConfig loads it, and the set, reset and charge methods write it back.
 * Each access check lets the user through when any one of several free conditions holds, such as
 * an active subscription stored as JSON. Reading and watching otherwise depend on whether the
 * timer has ended, and chargeVideoPaywall starts the timer as playback passes paywall points in a
 * video.
 */
package tv.zalbevik.hooked.features.paywall

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import java.util.Random
import kotlin.math.max

import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.authentication.SubscriptionStatus
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.StoryLog

/**
 * Each instance reads and writes the preferences it is given, but the timer fields it works on are
 * static, so every instance shares one timer in memory.
 */
class PaywallManager(private val sharedPreferences: SharedPreferences) {

    /**
     * Receives exceptions raised while scanning a video's paywall times in chargeVideoPaywall.
     */
    private val crashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Charge the timer paywall. Will set the timer paywall if it is chargeable, hasn't been set and
     * the story paywall isn't completed yet; otherwise resets it once a set timer has ended.
     */
    fun chargeTimerPaywall(isChargeable: Boolean, uid: String, context: Context) {
        val currentTime = System.currentTimeMillis()
        // Reloads the start time from storage, so a value written by an earlier session or another
        // instance replaces the in-memory copy before the decision below.
        lastTimerViewShowed = sharedPreferences.getLong(LAST_TIMER, 0)

        when {
            // A new timer starts only when none is running; a running timer is cleared once its
            // period has passed, and a running timer that has not expired is left as is.
            isChargeable && !isTimerPaywallSet() && !StoryLog.isStoryPaywallAlreadyCompleted(uid) -> setTimerPaywall(
                currentTime
            )
            isTimerPaywallSet() && hasTimerEnded(currentTime, context) -> resetTimerPaywall()
        }
    }

    /**
     * Determines if the current user can continue reading a given story. Will check free user
     * status, for every paywall that this user must bypass his free access.
     */
    fun canContinueReading(story: NewStory, context: Context): Boolean {
        MiscHelper.debug("Paywall Check")
        val currentTime = System.currentTimeMillis()
        val isSubscribed = ConfigHelper.checkIfUserSubscribed()
        val isStoryPaywallAlreadyCompleted =
            StoryLog.isStoryPaywallAlreadyCompleted(story.uid)
        val hasFreeAccess = ConfigHelper.freeAccess
        val isAlwaysFree = story.isAlwaysFree
        val isInsightTest = isFreeFromInsightTest()
        var Sub = false
        // A stored SUBSCRIPTION_STATUS JSON whose status is still active counts as subscribed on
        // its own, apart from ConfigHelper; a missing key leaves Sub false.
        val jsonSub = sharedPreferences.getString("SUBSCRIPTION_STATUS", null)
        if (jsonSub != null) {
            val subscriptionStatus = Gson().fromJson(jsonSub, SubscriptionStatus::class.java)
            if (subscriptionStatus.isStillActive()) {
                Sub = true
            }
        }

        // Any single free condition lets the reader through. With no timer set,
        // lastTimerViewShowed is 0, so the end time is just the period (1,800,000 ms for 30
        // minutes), far below the current epoch time; hasTimerEnded is then true, so only a
        // running, unexpired timer blocks.
        if (Sub || isSubscribed || isStoryPaywallAlreadyCompleted || isInsightTest || hasFreeAccess || isAlwaysFree || hasTimerEnded(
                currentTime,
                context
            )
        ) {
            return true
        }
        return false
    }

    /**
     * Get the time left before the next timer paywall, described in Milliseconds.
     */
    fun getTimeLeft(isFromVideo: Boolean = false, hasMultiplePaywalls: Boolean = false) =
        when {
            // A video with several paywalls uses a fixed 5-minute period, otherwise the stored
            // duration in minutes. Example: 30 minutes is 1,800,000 ms, and 600,000 ms after the
            // start 1,200,000 ms remain; the result goes negative once the timer has passed, and
            // is hugely negative when no timer is set.
            isFromVideo && hasMultiplePaywalls -> getMinuteOrSecond() * 5L
            else -> getMinuteOrSecond() * timerCurrentDuration
        } - (System.currentTimeMillis() - lastTimerViewShowed)

    /**
     * Checks if the timer paywall is already set. A paywall is considered to be set if
     * lastTimerViewShowed holds a time.
     */
    private fun isTimerPaywallSet(): Boolean {
        // Zero is the unset marker written by resetTimerPaywall, and it is also the default that
        // chargeTimerPaywall and refreshConfig get when the key is absent.
        return lastTimerViewShowed > 0
    }

    /**
     * Set the timer paywall. A paywall set is represented by storing the current time in
     * sharedPreferences under LAST_TIMER key.
     */
    private fun setTimerPaywall(currentTime: Long) {
        MiscHelper.debug("Paywall Set")
        // The duration is picked once per timer and persisted, so getTimeLeft and hasTimerEnded
        // use the same period across restarts until the next set.
        timerCurrentDuration = calculateTimerDuration()
        lastTimerViewShowed = currentTime

        // Kotlin's apply fills the editor, then Editor.apply() stores asynchronously; the
        // companion fields were updated first, so reads in this process see the new values at
        // once.
        sharedPreferences.edit().apply {
            putLong(LAST_TIMER, lastTimerViewShowed)
            putLong(TIMER_CURRENT_DURATION, timerCurrentDuration)
        }.apply()
    }

    /**
     * Determines if a timer has ended. Compare currentTime with lastTimerViewShowed (LAST_TIMER)
     * plus the timer period for a given call.
     */
    private fun hasTimerEnded(
        currentTime: Long,
        context: Context,
        fromVideo: Boolean = false,
        hasMultiplePaywalls: Boolean = false
    ): Boolean {
        val maxPeriod = when {
            // Both flags are needed for the short 5-minute period; callers that pass the defaults
            // get the stored duration.
            fromVideo && hasMultiplePaywalls -> getMinuteOrSecond() * 5L
            else -> getMinuteOrSecond() * timerCurrentDuration
        }

        // Example: a timer started at T with a 30-minute duration ends at T + 1,800,000 ms, and it
        // counts as ended from that millisecond on, inclusive.
        val nextTimer = lastTimerViewShowed + maxPeriod
        return nextTimer <= currentTime
    }

    /**
     * Picks a random timer duration, in minutes, starting at timerMinDuration.
     */
    private fun calculateTimerDuration(): Long {
        // nextInt's bound is exclusive, so the defaults 30 and 45 give 30 to 44 minutes; when max
        // is not above min the bound becomes 1 and the result is exactly min. Before refreshConfig
        // both are 0, which gives a 0-minute timer.
        val variance = Random().nextInt(max(timerMaxDuration - timerMinDuration, 1))
        return (timerMinDuration + variance).toLong()
    }

    /**
     * Reset the timer paywall. Done by setting lastTimerViewShowed to 0 and storing this value
     * in sharedPreferences.
     */
    fun resetTimerPaywall() {
        MiscHelper.debug("Paywall Reset")
        // TIMER_CURRENT_DURATION is left as stored; the next setTimerPaywall picks a new one.
        lastTimerViewShowed = 0

        sharedPreferences.edit().apply {
            putLong(LAST_TIMER, lastTimerViewShowed)
        }.apply()
    }

    /**
     * Charge the video paywall. Will first reset the timer paywall if it has ended.
     * Then charges the timer paywall once for the last video paywall time (in seconds)
     * reached by the current position.
     */
    fun chargeVideoPaywall(position: Long, currentStory: NewStory, context: Context) {
        val currentTime = System.currentTimeMillis()

        // An expired timer is cleared before the paywall points are checked, so a newly reached
        // point can start a fresh timer through chargeTimerPaywall below.
        if (isTimerPaywallSet()) {
            if (hasTimerEnded(
                    currentTime, context, true, currentStory.video?.hasMultipleVideoPaywalls() ?: false
                )
            ) {
                MiscHelper.debug("Paywall Video reset")
                resetTimerPaywall()
            }
        }

        // Position is in milliseconds; integer division gives whole seconds to compare with
        // paywallTimes.
        val currentTiming = position / ONE_SECOND
        var paywallTiming = 0

        try {
            // Keeps the last reached entry in list order, which is not necessarily the largest.
            // Example: times [60, 300] at position 320,000 ms give 320 s and select 300. An
            // exception stops the scan but keeps what was chosen so far.
            currentStory.video?.let {
                it.paywallTimes?.forEach { paywallTime ->
                    if (paywallTime!!.toLong() <= currentTiming) {
                        paywallTiming = paywallTime
                    }
                }
            }
        } catch (ex: Exception) {
            crashlytics.recordException(ex)
        }

        // No reached paywall point, or no video, means there is nothing to charge.
        if (paywallTiming == 0) {
            return
        }

        // The key combines story id and paywall second, e.g. "<id>_300", so each point of each
        // story is charged at most once for as long as the preferences persist.
        val savedTimer = currentStory.id + "_" + paywallTiming
        var timerValueSaved = sharedPreferences.getLong(savedTimer, 0)

        MiscHelper.debug(
            "Paywall Video Check $timerValueSaved ${isTimerPaywallSet()} ${
                hasTimerEnded(
                    currentTime,
                    context
                )
            }"
        )
        // The key is written whether or not chargeTimerPaywall actually started a timer (it does
        // not when one is running or the story is completed), so this point is not charged again
        // later.
        if (timerValueSaved == 0L) {
            MiscHelper.debug("Paywall Video charge")
            chargeTimerPaywall(true, currentStory.uid, context)
            timerValueSaved = currentTime
            sharedPreferences.edit().putLong(savedTimer, timerValueSaved).apply()
        }
    }

    /**
     * Determines if the current user can continue watching a given story. Will check free user
     * status, for every paywall that this user must bypass his free access.
     */
    fun canContinueWatching(story: NewStory, context: Context, hasMultiplePaywalls: Boolean = false): Boolean {
        val currentTime = System.currentTimeMillis()
        val isSubscribed = ConfigHelper.checkIfUserSubscribed()
        val isStoryPaywallAlreadyCompleted =
            StoryLog.isStoryPaywallAlreadyCompleted(story.uid)
        val hasFreeAccess = ConfigHelper.freeAccess
        val isAlwaysFree = story.isAlwaysFree
        var Sub = false
        val jsonSub = sharedPreferences.getString("SUBSCRIPTION_STATUS", null)
        if (jsonSub != null) {
            val subscriptionStatus = Gson().fromJson(jsonSub, SubscriptionStatus::class.java)
            if (subscriptionStatus.isStillActive()) {
                Sub = true
            }
        }
        // Unlike canContinueReading, the insight test does not free video, and the timer check
        // uses the video period, so with hasMultiplePaywalls a block lasts 5 minutes.
        if (Sub || isSubscribed || isStoryPaywallAlreadyCompleted || hasFreeAccess || isAlwaysFree || hasTimerEnded(
                currentTime,
                context,
                true,
                hasMultiplePaywalls
            )
        ) {
            return true
        }
        return false
    }

    /**
     * Determines if the current user can skip video's.
     */
    fun canForward(uid: String, context: Context): Boolean {
        val isSubscribed = ConfigHelper.checkIfUserSubscribed()
        val isStoryPaywallAlreadyCompleted = StoryLog.isStoryPaywallAlreadyCompleted(uid)
        val hasFreeAccess = ConfigHelper.freeAccess
        val jsonSub = sharedPreferences.getString("SUBSCRIPTION_STATUS", null)
        var Sub = false
        if (jsonSub != null) {
            val subscriptionStatus = Gson().fromJson(jsonSub, SubscriptionStatus::class.java)
            if (subscriptionStatus.isStillActive()) {
                Sub = true
            }
        }
        // No timer is involved: only a subscription, a completed story paywall or free access
        // allows skipping.
        if (Sub || isSubscribed || isStoryPaywallAlreadyCompleted || hasFreeAccess) {
            return true
        }
        return false;
    }

    /**
     * Determines if the current user can rewind and skip pay-per-view video's.
     */
    fun ppvCanRewindAndForward(uid: String, context: Context): Boolean {
        val isSubscribed = ConfigHelper.checkIfUserSubscribed()
        val isStoryPaywallAlreadyCompleted = StoryLog.isStoryPaywallAlreadyCompleted(uid)
        val hasFreeAccess = ConfigHelper.freeAccess
        var Sub = false
        val jsonSub = sharedPreferences.getString("SUBSCRIPTION_STATUS", null)
        if (jsonSub != null) {
            val subscriptionStatus = Gson().fromJson(jsonSub, SubscriptionStatus::class.java)
            if (subscriptionStatus.isStillActive()) {
                Sub = true
            }
        }
        // Uses the same conditions as canForward.
        if (Sub || isSubscribed || isStoryPaywallAlreadyCompleted || hasFreeAccess) {
            return true
        }
        return false;
    }

    /**
     * Determines if the current user can exit a video
     */
    fun canExitVideo(story: NewStory, context: Context): Boolean {
        val isSubscribed = ConfigHelper.checkIfUserSubscribed()
        val hasFreeAccess = ConfigHelper.freeAccess
        var Sub = false
        val jsonSub = sharedPreferences.getString("SUBSCRIPTION_STATUS", null)
        if (jsonSub != null) {
            val subscriptionStatus = Gson().fromJson(jsonSub, SubscriptionStatus::class.java)
            if (subscriptionStatus.isStillActive()) {
                Sub = true
            }
        }
        // Story completion is not considered; only a subscription or free access allows leaving.
        if (Sub || isSubscribed || hasFreeAccess) {
            return true
        }

        return false;
    }
    fun canListenToAudioStories(context: Context): Boolean {
        // Holding a credit is one way through; chargeAudioCredit spends it.
        val userHasAudioCredit = audioCredit > 0

        val isSubscribed = ConfigHelper.checkIfUserSubscribed()
        val hasFreeAccess = ConfigHelper.freeAccess
        val isInsightTest = isFreeFromInsightTest()
        var Sub = false
        val jsonSub = sharedPreferences.getString("SUBSCRIPTION_STATUS", null)
        if (jsonSub != null) {
            val subscriptionStatus = Gson().fromJson(jsonSub, SubscriptionStatus::class.java)
            if (subscriptionStatus.isStillActive()) {
                Sub = true
            }
        }

        Log.d("AudioCredits", "hasCredits: $userHasAudioCredit" +
                " subscribed: $isSubscribed " +
                " freeaccess: $hasFreeAccess")
        // Access is refused only when every route is closed, so each flag must be false.
        if (!userHasAudioCredit && !isSubscribed && !isInsightTest && !hasFreeAccess && !Sub) {
            return false
        }

        return true
    }

    fun chargeAudioCredit() {
        // charge credits
        if (audioCredit == 0) {
            return
        }
        audioCredit = 0
        sharedPreferences.edit().apply {
            putInt(AUDIO_CREDIT, audioCredit)
        }.apply()
        Log.d("AudioCredits", "charge credit : $audioCredit")
    }

    fun isLaunchPaywallShowing(): Boolean {
        val isSubscribed = ConfigHelper.checkIfUserSubscribed()
        var Sub = false
        val jsonSub = sharedPreferences.getString("SUBSCRIPTION_STATUS", null)
        if (jsonSub != null) {
            val subscriptionStatus = Gson().fromJson(jsonSub, SubscriptionStatus::class.java)
            if (subscriptionStatus.isStillActive()) {
                Sub = true
            }
        }

        val launchPaywallShown = sharedPreferences.getBoolean(LAUNCH_PAYWALL_SHOWN, false)
        val hasFreeAccess = ConfigHelper.freeAccess
        val configLaunchPaywall = ConfigHelper.isLaunchPaywallShowed
        Log.d("Launch","required:  $isSubscribed, active: $Sub")
        // The launch paywall shows only when nothing exempts the user and neither the stored
        // LAUNCH_PAYWALL_SHOWN flag nor ConfigHelper.isLaunchPaywallShowed is set; this method
        // only reads the flag.
        if (!hasFreeAccess && !isSubscribed && !launchPaywallShown && !configLaunchPaywall && !Sub) {
            return true
        }
        return false
    }

    private fun isFreeFromInsightTest(): Boolean {
        // Free only while the InsightTest key exists and ConfigHelper.countReadStory is 0.
        return (sharedPreferences.getString("InsightTest", null) != null) &&
                (ConfigHelper.countReadStory == 0L)
    }

    private fun getMinuteOrSecond(): Int {
        // Always one minute, so timer durations are counted in minutes.
        return ONE_MINUTE
    }

    companion object {
        /**
         * Shared by all instances and 0 until refreshConfig runs, so it must be called before a
         * timer is set for the configured range to apply.
         */
        var timerMinDuration = 0
        var timerMaxDuration = 0
        var lastTimerViewShowed = 0L
        /**
         * Evaluated at class initialization while timerMinDuration is still 0, so it starts at 0.
         */
        var timerCurrentDuration = timerMinDuration.toLong()
        var audioCredit = 0

        fun refreshConfig(sharedPref: SharedPreferences) {
            timerMinDuration = sharedPref.getInt(TIMER_MIN_DURATION, 30)
            timerMaxDuration = sharedPref.getInt(TIMER_MAX_DURATION, 45)
            lastTimerViewShowed = sharedPref.getLong(LAST_TIMER, 0)
            timerCurrentDuration =
                sharedPref.getLong(TIMER_CURRENT_DURATION, timerMinDuration.toLong())
            // Gives one free audio credit when the key has never been stored.
            audioCredit =  sharedPref.getInt(AUDIO_CREDIT, 1)
            Log.d("AudioCredits", "refresh config : $audioCredit")

        }

        /**
         * Seconds left in a 120-second ad window measured from lastTimerViewShowed. Example:
         * 30,000 ms elapsed gives (120,000 − 30,000) / 1000 = 90; division truncates toward zero,
         * and the value is negative once the window has passed.
         */
        val adsTimeLeft get() = ((EXPECTED_ADS_DURATION * ONE_SECOND.toLong()) - (System.currentTimeMillis() - lastTimerViewShowed)) / ONE_SECOND
    }
}
