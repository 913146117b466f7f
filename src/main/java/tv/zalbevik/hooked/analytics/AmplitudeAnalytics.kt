/*
 * Sends the app's analytics to Amplitude. It builds user-property updates (Identify) and per-event
 * JSON properties, then hands them to the injected AmplitudeClient. Each public tracking method
 * fills a JSONObject and funnels it through logEvent. logEvent gates the event, then adds the
 * shared properties: subscription type, mood choice, A/B test status, StoryTest and SequenceTest.
 * The video and subscription-renewal trackers also keep state between calls, so that threshold and
 * renewal events are not sent twice.
 */
package tv.zalbevik.hooked.analytics

import android.content.Context
import android.content.SharedPreferences
import com.amplitude.api.AmplitudeClient
import com.amplitude.api.Identify
import com.amplitude.api.Revenue
import com.crashlytics.android.Crashlytics
import org.json.JSONException
import org.json.JSONObject
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.features.discover.Channel
import tv.zalbevik.hooked.features.paywall.Subscription
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.StoryLog
import tv.zalbevik.hooked.util.Installation

/**
 * User-property and event-property key for the genre the user picked.
 */
private const val FTUX_MOOD_CHOICE = "ftux_mood_choice"

/**
 * Event names sent through logEvent.
 */
private const val SUBSCRIPTION_RENEWAL_EVENT = "SubscriptionRenewal"
private const val SUBSCRIBE_INITIATED_EVENT = "SubscribeInitiated"
private const val SUBSCRIBE_COMPLETED_EVENT = "SubscribeCompleted"
private const val SIGN_UP_COMPLETED_EVENT = "SignupCompleted"
private const val STORY_COMPLETED_EVENT = "StoryCompleted"
private const val STORY_STARTED_EVENT = "StoryStarted"
private const val LOGIN_INITIATED_EVENT = "LoginInitiated"
private const val LOGIN_COMPLETED_EVENT = "LoginCompleted"
private const val LOGIN_CANCELED_EVENT = "LoginCanceled"
private const val APP_INSTALLED_EVENT = "AppInstalled"
private const val APP_LAUNCHED_EVENT = "AppLaunched"

private const val AUDIO_STORY_STARTED_EVENT = "AudioStoryStarted"
private const val AUDIO_STORY_PLAYED = "AudioStoryPlayed"
private const val AUDIO_STORY_PAUSED = "AudioStoryPaused"
private const val AUDIO_STORY_STOPPED = "AudioStoryStopped"

private const val NEW_USER_HORROR = "NewUserHorror"
private const val NEW_USER_ROMANCE = "NewUserRomance"

private const val SEQUENCE_TEST = "SequenceTest"
private const val STORY_TEST = "StoryTest"

private const val GENRE_NEXT_UP_SHOWN = "GenreNextUpShown"
private const val GENRE_NEXT_UP_FOLLOWED = "GenreNextUpFollowed"

/**
 * Keys used inside event property objects.
 */
private const val REVENUE = "revenue"
private const val CURRENCY = "currency"
private const val GENRE = "genre"
private const val SOURCE = "source"
private const val ORIENTATION = "orientation"
private const val NUMBER_FREE_STORIES = "num_free_stories"
private const val NUMBER_STORIES_READ = "num_stories_read"
private const val STORY_ID = "story_id"
private const val USER = "user"
private const val ERROR = "error"
private const val USER_DAYS = "user_days"

private const val AUDIO_ON = "audio_on"
private const val SUBSCRIPTION_TYPE = "subscription_type"
private const val PAYWALL_TYPE = "paywall_type"
private const val RENEWAL_PERIOD = "renewal_period"
private const val INSTALL_DATE = "install_date"

// Events logged even when ConfigHelper.shouldUserSendEvent() is false
private val EVENTS_WHITE_LIST =
    arrayOf("AppInstalled", "AppLaunched", "SubscribeInitiated", "SubscribeCompleted", "NewUserHorror", "NewUserRomance")

/**
 * The context is used for config and A/B lookups, and the preferences supply the language,
 * StoryTest and sequence values read for every event.
 */
class AmplitudeAnalytics(
    private val context: Context,
    private val amplitudeClient: AmplitudeClient,
    private val preferences: SharedPreferences
) {

    // Playback thresholds in seconds; trackVideoViewed multiplies each by 1000 because positions
    // arrive in milliseconds.
    private val videoSecondsEvent = intArrayOf(3, 10, 30, 60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 660, 720, 780, 840, 900, 960, 1020, 1080, 1140, 1200)
    private val videoPercentEvent = intArrayOf(70, 95)
    // Computed on first use and then reused, so later changes to A/B test status are not seen by
    // this instance.
    private val abTestStatus by lazy { ABTest.getABTestsStatus(context) }
    // Keyed only by event name such as VideoViewed10s, not by story, so each threshold event fires
    // at most once per instance of this class.
    private val videoEventFired = mutableMapOf<String, Boolean>()

    // Pass true before the user has chosen a mood, so that the mood choice, StoryTest and
    // SequenceTest are left out and only the install date and A/B status are sent.
    fun initialize(isBeforeMoodChoice: Boolean = false) {

        val identify = Identify()
            .set("install_date", Installation.getInstallationDate(context))

        // Adds every A/B test key/value to the same Identify and returns it, so identify and
        // identify1 are one object.
        val identify1 = setABTestProperties(identify)

        if (!isBeforeMoodChoice) {
            ConfigHelper.getUserGenreChoice(context)?.let {
                identify1.set("ftux_mood_choice", it)
            }
            setSetStoryTestProperty(identify1)
            setSequenceTestProperty(identify1)
        }

        MiscHelper.debug("identify: " + identify1.userPropertiesOperations + " device: " + amplitudeClient.deviceId)

        // Sends all collected user-property operations in one identify call.
        amplitudeClient.identify(identify1)
    }

    fun trackAppInstalled() {
        // Logged with isBeforeMoodChoice so that no mood, StoryTest or SequenceTest properties are
        // attached; it is also whitelisted, so it passes the send gate.
        logEvent("AppInstalled", isBeforeMoodChoice = true)
    }

    fun trackAppLaunched() {
        logEvent("AppLaunched")
    }

    fun newUserHorror() {
        logEvent("NewUserHorror")
    }

    fun newUserRomance() {
        logEvent("NewUserRomance")
    }

    // The JSONException catch only reports to Crashlytics, so the event is still logged with
    // whatever properties were put before the failure.
    fun trackStoryStarted(storyId: String, audio_on: Boolean) {
        val eventProperties = JSONObject()
        try {
            eventProperties
                .put("story_id", storyId)
                .put("audio_on", audio_on)

        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("StoryStarted", eventProperties)
    }

    fun trackStoryCompleted(storyId: String, audio_on: Boolean) {
        val eventProperties = JSONObject()
        try {
            eventProperties
                .put("story_id", storyId)
                .put("user_days", ConfigHelper.getCountDaysFromInstallDate(context))
                .put("audio_on", audio_on)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("StoryCompleted", eventProperties)
    }

    fun trackGenreNextUpShown() {
        logEvent("GenreNextUpShown")
    }

    fun trackGenreNextUpFollowed(genre: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("genre", genre)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("GenreNextUpFollowed", eventProperties)
    }

    fun trackSubscribeInitiated() {
        val eventProperties = JSONObject()
        try {
            eventProperties
                .put("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
                .put("num_stories_read", ConfigHelper.countReadStory)
                .put("user_days", ConfigHelper.getCountDaysFromInstallDate(context))
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("SubscribeInitiated", eventProperties)
    }

    // Logs two things: the SubscribeCompleted event, which is subject to the logEvent gate, and a
    // Revenue record sent directly to the client, which is not gated.
    fun trackSubscribeCompleted(storyUid: String, revenue: Double, currency: String, paywallType: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties
                .put("story_id", storyUid)
                .put("revenue", revenue)
                .put("currency", currency)
                .put("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
                .put("num_stories_read", ConfigHelper.countReadStory)
                .put("user_days", ConfigHelper.getCountDaysFromInstallDate(context))
                .put("paywall_type", paywallType)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("SubscribeCompleted", eventProperties)

        // The revenue product id is the subscription type, not the story id, and each purchase
        // counts as quantity 1.
        val revenueEvent = Revenue()
            .setProductId(ConfigHelper.getSubscriptionType())
            .setPrice(revenue)
            .setQuantity(1)
        amplitudeClient.logRevenueV2(revenueEvent)
    }

    // Emits one SubscriptionRenewal event and one Revenue record for each period elapsed since the
    // last tracked renewal, then stores the new total. Example: with 2 renewals already stored and
    // 3 found, the loop passes 3, 4 and 5 to addOrdinalNumberSuffix, and 5 is saved.
    fun trackSubscriptionRenewal() {
        val renewals = getSubscriptionRenewal()

        if (renewals > 0) {
            for (i in 1..renewals) {
                val currentSubscription = Subscription.getSubscriptionBySku(ConfigHelper.subscription)

                val eventProperties = JSONObject()
                try {
                    eventProperties
                        .put("revenue", currentSubscription?.cost)
                        .put("currency", "USD")
                        .put("renewal_period", MiscHelper.addOrdinalNumberSuffix(ConfigHelper.subscriptionRenewal + i))
                        .put("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
                        .put("num_stories_read", ConfigHelper.countReadStory)
                        .put("user_days", ConfigHelper.getCountDaysFromInstallDate(context))
                } catch (exception: JSONException) {
                    Crashlytics.logException(exception)
                }

                logEvent("SubscriptionRenewal", eventProperties)

                currentSubscription?.let {
                    val revenueEvent = Revenue()
                        .setProductId(ConfigHelper.getSubscriptionType())
                        .setPrice(it.cost)
                        .setQuantity(1)
                    amplitudeClient.logRevenueV2(revenueEvent)
                }
            }

            // Saved only after all events are sent, so the next call measures from the new end
            // date and does not report these periods again.
            ConfigHelper.setSubscriptionRenewal(ConfigHelper.subscriptionRenewal + renewals, context)
        }
    }

    fun trackLoginInitiated(source: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("source", source)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("LoginInitiated", eventProperties)
    }

    // A null name is sent as an empty string rather than leaving the user key out.
    fun trackSignupCompleted(fullName: String?) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("user", fullName ?: "")
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }
        logEvent("SignupCompleted", eventProperties)
    }

    fun trackLoginCompleted(fullName: String?) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("user", fullName ?: "")
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("LoginCompleted", eventProperties)
    }

    fun trackLoginCanceled(source: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("source", source)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("LoginCanceled", eventProperties)
    }

    fun trackLoginFailed(error: String, source: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties
                .put("source", source)
                .put("error", error)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("LoginFailed", eventProperties)
    }

    fun trackAudioStoryStarted(storyId: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyId)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("AudioStoryStarted", eventProperties)
    }

    fun trackAudioStoryPaused(storyId: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyId)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("AudioStoryPaused", eventProperties)
    }

    fun trackAudioStoryStopped(storyId: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyId)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent("AudioStoryStopped", eventProperties)
    }

    // Sends AudioStoryPlayed only the first time for a story, as recorded by StoryLog.
    fun trackAudioStoryPlayed(storyId: String) {
        if (!StoryLog.checkIsAudioPlayed(storyId)) {

            val eventProperties = JSONObject()
            try {
                eventProperties.put("story_id", storyId)
            } catch (exception: JSONException) {
                Crashlytics.logException(exception)
            }

            logEvent("AudioStoryPlayed", eventProperties)
            // Marked after logEvent returns, whether or not the send gate let the event through.
            StoryLog.setAudioPlayed(storyId)
        }
    }

    // Shared by the video threshold events; eventType is the event name itself, and orientation is
    // read at the moment of the call.
    fun trackVideoStory(storyId: String, eventType: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties
                .put("orientation", if (MiscHelper.isLandscape(context)) "landscape" else "portrait")
                .put("story_id", storyId)
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }

        logEvent(eventType, eventProperties)
    }

    // currentPosition and duration are in milliseconds. Example: at 31000 ms, the 3s, 10s and 30s
    // events fire if not yet sent. With a duration of 200000, the 70pt event fires from 140000 and
    // the 95pt event from 190000.
    fun trackVideoViewed(storyId: String, currentPosition: Int, duration: Int) {
        videoSecondsEvent.forEach { second ->
            val event = "VideoViewed${second}s"
            // Several thresholds can fire in one call when the position jumps, for instance after
            // a seek.
            if (currentPosition >= second * 1000 && videoEventFired[event] == null) {
                videoEventFired[event] = true
                MiscHelper.debug("Send event $event")
                trackVideoStory(storyId, event)
            }
        }

        videoPercentEvent.forEach { percent ->
            val event = "VideoViewed${percent}pt"
            // The percentage mark is truncated to an int; a duration of 0 makes both percent
            // events fire on the first call.
            if (currentPosition >= (duration * (percent.toDouble() / 100.0)).toInt() && videoEventFired[event] == null) {
                videoEventFired[event] = true
                MiscHelper.debug("Send event $event")
                trackVideoStory(storyId, event)
            }
        }
    }

    fun getAmplitudeDeviceId(): String {
        return amplitudeClient.deviceId
    }

    // Sends the event only if ConfigHelper allows the user to send events or the name is
    // whitelisted. Shared properties are then written into the caller's JSONObject, and because
    // put replaces existing keys, a caller key with the same name is overwritten.
    private fun logEvent(eventName: String, eventProperties: JSONObject = JSONObject(), isBeforeMoodChoice: Boolean = false) {
        if (ConfigHelper.shouldUserSendEvent() || EVENTS_WHITE_LIST.contains(eventName)) {

            // Order matters only for duplicate keys: A/B test values, then StoryTest and
            // SequenceTest, win over earlier entries with the same name.
            setStandardProperties(eventProperties, isBeforeMoodChoice)
            setABTestProperties(eventProperties)

            if (!isBeforeMoodChoice) {
                setSetStoryTestProperty(eventProperties)
                setSequenceTestProperty(eventProperties)
            }

            amplitudeClient.logEvent(eventName, eventProperties)
            MiscHelper.debug("Amplitude Analytics $eventName $eventProperties")
        }
    }

    // Identify overload that returns its argument, so initialize can chain it.
    private fun setABTestProperties(identify: Identify): Identify {
        abTestStatus.forEach { (key, value) ->
            identify.set(key, value)
        }

        return identify
    }

    // Sets StoryTest only when the stored language is en, which is also the default when none is
    // stored, and only for the two known channels. If no StoryTest UID is stored, nothing is set.
    private fun setSetStoryTestProperty(identify: Identify): Identify {
        if (preferences.getString("language", "en") != "en") return identify

        // Lowercased before matching, so the channel codes are compared case-insensitively on this
        // side only.
        when (ConfigHelper.getDefaultChannel(context).toLowerCase()) {
            Channel.ZALBEVIK_CHANNEL.code -> {
                val storyTest = preferences.getString("StoryTestUID_scary", null)
                storyTest?.let { identify.set("StoryTest", it) }
            }
            Channel.LOVE_AS_DEEP_CHANNEL.code -> {
                val storyTest = preferences.getString("StoryTestUID_romantic", null)
                storyTest?.let { identify.set("StoryTest", it) }
            }
        }

        return identify
    }

    // Unlike StoryTest, SequenceTest is always set. It holds an empty string unless the channel
    // matches and the device is in that channel's sequence scenario.
    private fun setSequenceTestProperty(identify: Identify): Identify {
        var sequence = ""
        when (ConfigHelper.getDefaultChannel(context).toLowerCase()) {
            Channel.ZALBEVIK_CHANNEL.code -> {
                sequence = when {
                    // Takes the stored selected sequence only while ABTest reports this scenario
                    // for the device.
                    ABTest.isThisTestScenario("ABSequenceScary", context) -> preferences.getString("scarySequenceSelected", null)
                    else -> ""
                }
            }
            Channel.LOVE_AS_DEEP_CHANNEL.code -> {
                sequence = when {
                    ABTest.isThisTestScenario("ABSequenceRomantic", context) -> preferences.getString("romanticSequenceSelected", null)
                    else -> ""
                }
            }
        }

        identify.set("SequenceTest", sequence)

        return identify
    }

    // JSONObject version of the A/B test properties; a put failure is reported and the remaining
    // keys in the loop are skipped.
    private fun setABTestProperties(obj: JSONObject) {
        try {
            abTestStatus.forEach { (key, value) ->
                obj.put(key, value)
            }
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }
    }

    // Mirrors the Identify version: same language check, channel match and preference keys, but
    // writes into the event properties.
    private fun setSetStoryTestProperty(obj: JSONObject) {
        if (preferences.getString("language", "en") != "en") return

        when (ConfigHelper.getDefaultChannel(context).toLowerCase()) {
            Channel.ZALBEVIK_CHANNEL.code -> {
                val storyTest = preferences.getString("StoryTestUID_scary", null)
                storyTest?.let { obj.put("StoryTest", it) }
            }
            Channel.LOVE_AS_DEEP_CHANNEL.code -> {
                val storyTest = preferences.getString("StoryTestUID_romantic", null)
                storyTest?.let { obj.put("StoryTest", it) }
            }
        }
    }

    // subscription_type is added to every sent event, while the mood choice is left out before the
    // mood is chosen or when none is stored.
    private fun setStandardProperties(obj: JSONObject, isBeforeMoodChoice: Boolean = false) {
        try {
            if (!isBeforeMoodChoice) {
                ConfigHelper.getUserGenreChoice(context)?.let {
                    obj.put("ftux_mood_choice", it)
                }
            }

            obj.put("subscription_type", ConfigHelper.getSubscriptionType())
        } catch (exception: JSONException) {
            Crashlytics.logException(exception)
        }
    }

    // Same rules as the Identify version of SequenceTest. This put is outside any try block, so a
    // JSONException here is not caught by this method.
    private fun setSequenceTestProperty(obj: JSONObject) {
        var sequence = ""
        when (ConfigHelper.getDefaultChannel(context).toLowerCase()) {
            Channel.ZALBEVIK_CHANNEL.code -> {
                sequence = when {
                    ABTest.isThisTestScenario("ABSequenceScary", context) -> preferences.getString("scarySequenceSelected", null)
                    else -> ""
                }
            }
            Channel.LOVE_AS_DEEP_CHANNEL.code -> {
                sequence = when {
                    ABTest.isThisTestScenario("ABSequenceRomantic", context) -> preferences.getString("romanticSequenceSelected", null)
                    else -> ""
                }
            }
        }
        obj.put("SequenceTest", sequence)
    }

    // Number of subscription periods elapsed since the end of the last tracked renewal
    private fun getSubscriptionRenewal(): Int {
        val currentSubscription = Subscription.getSubscriptionBySku(ConfigHelper.subscription) ?: return 0
        val oneDayMillis = 86400000L
        // currentSubscription.period is counted in days, so it is multiplied by one day in
        // milliseconds.
        val subscriptionPeriod = oneDayMillis * currentSubscription.period
        var subscriptionExpirationTerm = subscriptionPeriod

        val now = System.currentTimeMillis()

        if (ConfigHelper.subscriptionRenewal > 0) {
            // Each stored renewal pushes the end date out by one more period. With 2 stored, the
            // term becomes 30 + 60 = 90 days.
            subscriptionExpirationTerm += subscriptionPeriod * ConfigHelper.subscriptionRenewal
        }

        val endSubscriptionDate = ConfigHelper.subscribeDate + subscriptionExpirationTerm
        if (endSubscriptionDate < now) {
            // A partly elapsed period rounds up, so any time past the end counts as at least one
            // renewal.
            return Math.ceil((now - endSubscriptionDate).toDouble() / subscriptionPeriod).toInt()
        }

        return 0
    }
}
