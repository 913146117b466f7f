/*
 * Sends app analytics to Amplitude, Facebook app events and Firebase Analytics, and switches all
 * three plus AppsFlyer on or off for data-tracking opt-out. Most public track methods build a
 * JSONObject for Amplitude and a Bundle with the same keys for Facebook and Firebase, then pass
 * them to logEvent, logFBEvent and logFirebaseEvent. Those loggers add the subscription type and
 * the ad attribution stored in SharedPreferences; Amplitude events also get the A/B flags loaded
 * by initialize and the story test id, and are dropped for sampled-out users unless the event is
 * on a short allow list. Reading and video milestones are sent once per story, using boolean
 * marker keys in the same SharedPreferences. Until initialize runs, abTestStatus is null and
 * Amplitude events carry no A/B flags.
 */
package tv.zalbevik.hooked.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.amplitude.api.AmplitudeClient
import com.amplitude.api.Identify
import com.amplitude.api.Revenue
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import org.json.JSONException
import org.json.JSONObject
import tv.zalbevik.hooked.core.common.getCode
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.features.paywall.Product
import tv.zalbevik.hooked.features.story.Orientation
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.StoryLog

/**
 * Event names and property keys. Apart from PODCAST_FOLLOWED and the four chatbot flag keys, the
 * methods below pass literal strings rather than these constants, so changing a value here does
 * not change what is sent. The keys must be kept in step with the literals by hand.
 */
private const val APP_LAUNCHED_EVENT = "AppLaunched"
private const val APP_INSTALLED_EVENT = "AppInstalled"
private const val SIGNUP_SHOWN = "SignUpShown"
private const val SIGNUP_FOLLOWED = "SignUpFollowed"
private const val OPT_OUT = "OptOutDataTracking"
private const val SOURCE = "source"
private const val SOURCE_TYPE = "source_type"
private const val REVENUE = "revenue"
/**
 * The backslash escapes Kotlin's string template, so the stored value is the literal text $revenue
 * and not an interpolated variable.
 */
private const val REVENUE_AMPLITUDE = "\$revenue"
private const val CURRENCY = "currency"
const val CAMPAIGN = "ad_campaign"
const val NETWORK = "ad_network"
private const val INSTALL_DATE = "install_date"
private const val SIGN_UP_COMPLETED_EVENT = "SignupCompleted"
private const val USER = "user"
private const val PAYWALL_SHOWN = "PaywallShown"
private const val PAYWALL_VARIANT = "launch_paywall_variant"
private const val ERROR = "error"
private const val RETRY = "retry"
private const val NUMBER_FREE_STORIES = "num_free_stories"
private const val SUBSCRIBE_INITIATED_EVENT = "SubscribeInitiated"
private const val SUBSCRIBE_COMPLETED_EVENT = "SubscribeCompleted"
private const val SUBSCRIPTION_ACKNOWLEDGED = "SubscriptionAcknowledged"
private const val SUBSCRIPTION_ACKNOWLEDGED_FAILED = "SubscriptionAcknowledgedFailed"
private const val SUBSCRIPTION_TYPE = "subscription_type"
const val PURCHASE_DATE_MS = "purchase_date_ms"
const val PURCHASE_DATE_PST = "purchase_date_pst"
const val PURCHASE_DATE_UTC = "purchase_date_utc"
private const val PRODUCT_IDENTIFIER = "product_identifier"
private const val ATTRIBUTION_RECEIVED = "AttributionDataReceived"
private const val LOGIN_COMPLETED_EVENT = "LoginCompleted"
private const val SIGNUP_TYPE = "signup_type"
private const val NUMBER_STORIES_READ = "num_stories_read"
private const val STORY_STARTED_EVENT = "StoryStarted"
const val STORY_TYPE = "story_type"
private const val STORY_ID = "story_id"
private const val STORY_COMPLETED_EVENT = "StoryCompleted"
private const val GEM_PURCHASED = "GemPurchased"
private const val GEM_STORE_SHOWN = "GemStoreShown"
private const val VIDEO_SKIP_REWIND = "VideoSkipRewind"
private const val VIDEO_SKIP_FORWARD = "VideoSkipForward"
private const val VIDEO_STARTED = "VideoStarted"
private const val VIDEO_COMPLETED = "VideoCompleted"
private const val CC_ON = "ClosedCaptionsTurnedOn"
private const val CC_OFF = "ClosedCaptionsTurnedOff"
private const val LAYOUT = "layout"
private const val EPISODE_SELECTED = "EpisodeSelected"
private const val EPISODE_STARTED = "EpisodeStarted"
private const val EPISODE_COMPLETED = "EpisodeCompleted"
private const val EPISODE_PURCHASED = "EpisodePurchased"
private const val PROFILE_STORY_SELECTED = "ProfileStorySelected"
private const val PROFILE_SHOWN = "ProfileShown"
private const val ORIENTATION = "orientation"
private const val SEARCH_INITIATED = "SearchInitiated"
private const val DISCOVER_DISPLAYED = "SearchAndDiscoverDisplayed"
private const val DISCOVER_SELECTED = "DiscoverFeatureSelected"
const val SEARCH_TERM = "search_terms"
private const val SEARCH_GENRE_SELECTED = "SearchGenreSelected"
private const val SEARCH_RESULT_SELECTED = "SearchResultSelected"
private const val SEARCH_GENRE = "search_genre"
private const val WATCH_LATER_SELECTED = "WatchLaterSelected"
private const val WATCH_LATER_UNSELECTED = "WatchLaterUnselected"
private const val PAYWALL_TYPE = "paywall_type"
private const val INDEX = "Index"
private const val PREVIEW_FOLLOWED = "PreviewFollowed"
private const val PREVIEW_FORCE_FULLSCREEN = "PreviewForceFullscreen"
private const val FTUX_ID = "ftux_story_id"
private const val FTUX_DEEPLINK = "ftux_deeplink"
private const val HOME_FEED_DISPLAYED = "HomeFeedDisplayed"
private const val HOME_FEED_STORY_SELECTED = "HomeFeedStorySelected"
private const val STORE_TYPE = "store_type"
const val TIME = "time"
private const val SEASON_LIST_SHOWN = "SeasonListShown"
private const val STORY_TEST = "StoryTest"
private const val STORY_READ_900 = "StoryRead900m"
private const val STORY_READ_500 = "StoryRead500m"
private const val STORY_READ_1000 = "StoryRead1000m"
private const val STORY_READ_100 = "StoryRead100m"
private const val STORY_READ_700 = "StoryRead700m"
private const val STORY_READ_300 = "StoryRead300m"
private const val STORY_READ_2000 = "StoryRead2000m"
private const val STORY_READ_3000 = "StoryRead3000m"
private const val STORY_READ_4000 = "StoryRead4000m"
private const val STORY_READ_5000 = "StoryRead5000m"
private const val USER_DAYS = "user_days"
private const val IDENTITY_UID = "identity_uid"
private const val ABTEST_COHORT_ASSIGNED = "ABTestCohortAssigned"
private const val COHORT = "cohort"
private const val TEST = "test"
private const val SAMPLING = "sampling"
private const val FEED_SELECTOR_SHOWN = "FeedSelectorShown"
private const val FEED_SELECTOR_SELECTED = "FeedSelectorTypeSelected"
const val FEED_TYPE = "feed_type"
private const val FEEDBACK_INTERSTITIAL_SHOWN = "ExplicitFeedbackInterstitialShown"
private const val PROFILE_STORY_REMOVED = "StoryRemoved"
private const val AUDIO_STORY_STARTED_EVENT = "AudioStoryStarted"
private const val AUDIO_STORY_PAUSED = "AudioStoryPaused"
private const val AUDIO_STORY_STOPPED = "AudioStoryStopped"
private const val AUDIO_STORY_PLAYED = "AudioStoryPlayed"
private const val AUDIO_ON = "audio_on"
private const val NOTIFICATION_SENT = "NotificationSent"
private const val NOTIFICATION_FOLLOWED = "NotificationFollowed"
private const val NOTIFICATION_TYPE = "notification_type"
private const val NOTIFICATION_SCHEDULED = "NotificationScheduled"
private const val NEW_PROMO_SHOWN = "NewPromoShown"
private const val NEW_PROMO_FOLLOWED = "NewPromoFollowed"
private const val NEW_PROMO_DISMISSED = "NewPromoDismissed"
private val PODCAST_FOLLOWED = "PodcastInterstitialFollowed"
const val PODCAST_SHOWN = "PodcastInterstitialShown"
private const val NEW_USER_HORROR = "NewUserHorror"
private const val NEW_USER_ROMANCE = "NewUserRomance"
private const val GENRE = "genre"
private const val SECTION = "section"
private const val CHATBOT_SHOWN = "ChatBotShown"
private const val INSIGHT_TEST_ASSIGNED = "InsightsTestAssigned"
private const val INSIGHT_TEST_PROPERTY = "InsightsSplitTest"
private const val PREVIEW_STARTED = "PreviewStarted"
private const val CHATBOT_ALERT_SHOWN = "ChatBotAlertShown"
private const val CHATBOT_MESSAGE_SENT = "ChatBotMessageSent"
private const val FEEDBACK_THUMBS_UP = "ThumbsUpSelected"
private const val FEEDBACK_THUMBS_DOWN = "ThumbsDownSelected"
private val ASK_NOTIFICATION = "ask_notifications"
private val CLOSE_CONVERSATION = "close_conversation"
private val PROMPT_INDEX = "prompt_index"
private val SCHEDULE_NEXT = "schedule_next_convo"
private const val GENRE_NEXT_UP_SHOWN = "GenreNextUpShown"
private const val GENRE_NEXT_UP_FOLLOWED = "GenreNextUpFollowed"
private const val RATE_ME_SHOWN = "RateMeShown"
private const val RATE_ME_FOLLOWED = "RateMeFollowed"
private const val SPEED_UP_FOLLOWED = "SpeedUpTimeFollowed"
private const val TIMER_SHOWN = "TimerShown"
private const val SKIP_ADS_FOLLOWED = "SkipAdsFollowed"
private const val AD_REEL_SHOWN = "AdReelShown"

const val OPEN_PATH = "open_path"
const val MESSAGE = "message"

/**
 * Wraps the three analytics clients with the app's SharedPreferences. Those preferences supply the
 * attribution values, test assignments and language, and hold the per-story milestone markers.
 * firebaseAnalytics is public, so callers can also reach Firebase directly without the standard
 * properties added here.
 */
class Analytics(
    private val context: Context,
    private val amplitudeClient: AmplitudeClient,
    private val facebookLogger: AppEventsLogger,
    val firebaseAnalytics: FirebaseAnalytics,
    private val eventPublisher: EventPublisher,
    private val preferences: SharedPreferences
) {

    /**
     * A/B test name to in-test flag, loaded once in initialize. Every Amplitude event copies these
     * entries, and stays without them while this is null.
     */
    private var abTestStatus: Map<String, Boolean>? = null
    /**
     * Events that logEvent sends to Amplitude even when ConfigHelper.shouldUserSendEvent() is
     * false. This gate applies only to Amplitude; Facebook and Firebase are never filtered here.
     */
    private val EVENTS_WHITE_LIST = listOf("AppInstalled", "SubscribeCompleted")

    /**
     * The reading milestones that trackStoryRead also forwards to Amplitude and Facebook. Other
     * milestone names it builds, such as StoryRead025m or StoryRead125m, reach Firebase only.
     */
    private val AMPLITUDE_STORY_READ = listOf(
        "StoryRead100m",
        "StoryRead300m",
        "StoryRead500m",
        "StoryRead700m",
        "StoryRead900m",
        "StoryRead1000m",
        "StoryRead2000m",
        "StoryRead3000m",
        "StoryRead4000m",
        "StoryRead5000m"
    )

    /**
     * Watch-time thresholds in seconds, in ascending order from 3 s to 2 h, spaced more widely
     * after 20 minutes. Each value n becomes the event name VideoViewed<n>s, and its per-story
     * marker key appends the story uid.
     */
    private val videoSecondsEvent = intArrayOf(
        3,
        10,
        30,
        1 * 60,
        2 * 60,
        3 * 60,
        4 * 60,
        5 * 60,
        6 * 60,
        7 * 60,
        8 * 60,
        9 * 60,
        10 * 60,
        11 * 60,
        12 * 60,
        13 * 60,
        14 * 60,
        15 * 60,
        16 * 60,
        17 * 60,
        18 * 60,
        19 * 60,
        20 * 60,
        25 * 60,
        30 * 60,
        35 * 60,
        40 * 60,
        45 * 60,
        50 * 60,
        55 * 60,
        60 * 60,
        65 * 60,
        70 * 60,
        75 * 60,
        80 * 60,
        85 * 60,
        90 * 60,
        95 * 60,
        100 * 60,
        105 * 60,
        110 * 60,
        115 * 60,
        120 * 60
    )
    /**
     * Percent-of-duration thresholds that become VideoViewed70pt and VideoViewed95pt, with markers
     * keyed the same way as the seconds events.
     */
    private val videoPercentEvent = intArrayOf(
        70,
        95
    )

    /**
     * Logs the opt-out event to all three backends first and only then disables collection. If the
     * order were reversed, Amplitude's opt-out would drop the event before it could be recorded.
     */
    fun optOut() {
        logEvent("OptOutDataTracking")
        logFirebaseEvent("OptOutDataTracking")
        logFBEvent("OptOutDataTracking")

        // Amplitude opt-out, disabled Firebase collection, disabled Facebook auto-logging and
        // stopped AppsFlyer tracking together cover every backend this class writes to.
        amplitudeClient.setOptOut(true)
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
        FacebookSdk.setAutoLogAppEventsEnabled(false)
        AppsFlyerLib.getInstance().stopTracking(true, context);

        Log.d("data_privacy_opt_out", "opt out")
    }

    /**
     * Reverses each switch set in optOut. It logs no event, so opting back in leaves no record in
     * the analytics stream.
     */
    fun optIn() {
        amplitudeClient.setOptOut(false)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        FacebookSdk.setAutoLogAppEventsEnabled(true)
        AppsFlyerLib.getInstance().stopTracking(false, context);
        Log.d("data_privacy_opt_out", "opt in")
    }

    /**
     * Loads the A/B flags that later events rely on, then sends one Amplitude identify call
     * carrying install date, sampling bucket, A/B flags and any insight or story test values, and
     * mirrors install_date to Firebase.
     */
    fun initialize() {
        abTestStatus = ABTest.getABTestsStatus(context)
        // The sampling property records whether this user's ordinary events pass logEvent's gate,
        // so sampled users can be told apart in Amplitude.
        val userProperties =
            Identify().set("install_date", ConfigHelper.getInstallDate(context)).set(
                "sampling",
                if (ConfigHelper.shouldUserSendEvent()) "unsampled_user" else "sampled_user"
            )
        setABTestProperties(userProperties)
        // setInsightTestProperty returns the same Identify it received, so newIdentity and
        // userProperties are one object. When an insight test value is stored, this call also logs
        // InsightsTestAssigned to Firebase every time initialize runs.
        val newIdentity = setInsightTestProperty(userProperties)
        setSetStoryTestProperty(newIdentity)
        MiscHelper.debug("DeviceID: ${amplitudeClient.deviceId}")
        MiscHelper.debug("identify: ${newIdentity.userPropertiesOperations} device: ${amplitudeClient.deviceId}")
        // Sent last, so every set made above is included in a single identify.
        amplitudeClient.identify(newIdentity)
        firebaseAnalytics.setUserProperty("install_date", ConfigHelper.getInstallDate(context))
    }

    /**
     * Publishes AppsFlyer attribution only after both ad_network and ad_campaign are stored. With
     * just one of them present, nothing is sent and the stored values are logged for debugging.
     */
    fun trackAttributionIfReceived() {
        Log.d("AppsFlyer", "trackAttributionIfReceived")
        val adNetwork = preferences.getString("ad_network", null)
        val adCampaign = preferences.getString("ad_campaign", null)
        if (adNetwork != null && adCampaign != null) {
            // Sets user properties in Amplitude and Firebase so later events and sessions carry
            // the attribution, in addition to the one-off AttributionDataReceived event below.
            amplitudeClient.setUserProperties(JSONObject().apply {
                put("ad_network", adNetwork)
                put("ad_campaign", adCampaign)
            })
            firebaseAnalytics.setUserProperty("ad_network", adNetwork)
            firebaseAnalytics.setUserProperty("ad_campaign", adCampaign)

            val eventProperties = JSONObject()
            try {
                eventProperties.put("ad_network", adNetwork)
                eventProperties.put("ad_campaign", adCampaign)
            } catch (e: JSONException) {
            }
            // One Bundle is shared by the Firebase and Facebook calls. setStandardProperties
            // rewrites ad_network and ad_campaign with the same stored values, so the shared
            // Bundle is not changed in substance.
            val bundle = Bundle().apply {
                putString("ad_network", adNetwork)
                putString("ad_campaign", adCampaign)
            }
            logEvent("AttributionDataReceived", eventProperties)
            logFirebaseEvent("AttributionDataReceived", bundle)
            logFBEvent("AttributionDataReceived", bundle)
        } else {
            Log.d("AppsFlyer", "trackAttributionIfReceived NOT RECEIVED $adNetwork $adCampaign")
        }
    }

    /**
     * Records the first-experience story id as a user property in Amplitude and Firebase. It does
     * not check the ftux preference, unlike addFtuxDeeplink below.
     */
    fun addFtuxStoryId(uid: String) {
        amplitudeClient.setUserProperties(JSONObject().apply {
            put("ftux_story_id", uid)
        })
        firebaseAnalytics.setUserProperty("ftux_story_id", uid)
    }

    fun addFtuxDeeplink(uid: String) {
        // Records the deeplink only while the ftux preference is true, and a missing preference
        // counts as true. Once that flag is stored as false, later deeplinks are ignored.
        if (preferences.getBoolean("ftux", true)) {
            amplitudeClient.setUserProperties(JSONObject().apply {
                put("ftux_deeplink", uid)
            })
            firebaseAnalytics.setUserProperty("ftux_deeplink", uid)
        }
    }

    /**
     * Stores the launch paywall variant as a user property in both Amplitude and Firebase; no
     * event is logged.
     */
    fun addPaywallVariant(variant: String) {
        amplitudeClient.setUserProperties(JSONObject().apply {
            put("launch_paywall_variant", variant)
        })
        firebaseAnalytics.setUserProperty("launch_paywall_variant", variant)
    }

    /**
     * Gives Amplitude and Firebase the same user id, so events from both can be joined on it.
     */
    fun setUserId(userID: String) {
        amplitudeClient.setUserId(userID)
        firebaseAnalytics.setUserId(userID)
    }

    /**
     * Like the other parameterless track methods, sends only the event name to all three backends.
     * Each logger then adds the standard properties to its own fresh default container.
     */
    fun trackRateMeShown() {
        logEvent("RateMeShown")
        logFirebaseEvent("RateMeShown")
        logFBEvent("RateMeShown")
    }

    fun trackRateMeFollowed() {
        logEvent("RateMeFollowed")
        logFirebaseEvent("RateMeFollowed")
        logFBEvent("RateMeFollowed")
    }

    fun trackSeasonListShown() {
        logEvent("SeasonListShown")
        logFirebaseEvent("SeasonListShown")
        logFBEvent("SeasonListShown")
    }

    /**
     * story_id is taken from the destination episode, while the season and episode indices of both
     * episodes are sent. JSON and Bundle carry the indices as integers.
     */
    fun trackEpisodeSelected(from: NewStory, to: NewStory) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", to.uid)
            eventProperties.put("season_from", from.seasonIndex)
            eventProperties.put("season_to", to.seasonIndex)
            eventProperties.put("episode_from", from.episodeIndex)
            eventProperties.put("episode_to", to.episodeIndex)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", to.uid)
            putInt("season_from", from.seasonIndex)
            putInt("season_to", to.seasonIndex)
            putInt("episode_from", from.episodeIndex)
            putInt("episode_to", to.episodeIndex)
        }
        logEvent("EpisodeSelected", eventProperties)
        logFirebaseEvent("EpisodeSelected", bundle)
        logFBEvent("EpisodeSelected", bundle)
    }

    fun trackPodcastShown() {
        logEvent("PodcastInterstitialShown")
        logFirebaseEvent("PodcastInterstitialShown")
        logFBEvent("PodcastInterstitialShown")
    }

    /**
     * Uses the PODCAST_FOLLOWED constant rather than a literal, so renaming that constant renames
     * the event.
     */
    fun trackPodcastFollowed() {
        logEvent(PODCAST_FOLLOWED)
        logFirebaseEvent(PODCAST_FOLLOWED)
        logFBEvent(PODCAST_FOLLOWED)
    }

    /**
     * Same single story_id pattern as the thumbs and caption methods. The Bundle is shared by the
     * Firebase and Facebook calls.
     */
    fun trackFeedbackShown(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("ExplicitFeedbackInterstitialShown", eventProperties)
        logFirebaseEvent("ExplicitFeedbackInterstitialShown", bundle)
        logFBEvent("ExplicitFeedbackInterstitialShown", bundle)
    }

    fun trackThumbsUp(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("ThumbsUpSelected", eventProperties)
        logFirebaseEvent("ThumbsUpSelected", bundle)
        logFBEvent("ThumbsUpSelected", bundle)
    }

    fun trackThumbsDown(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("ThumbsDownSelected", eventProperties)
        logFirebaseEvent("ThumbsDownSelected", bundle)
        logFBEvent("ThumbsDownSelected", bundle)
    }

    /**
     * Sent to Firebase only, with cohort test or control derived from isTest. Amplitude instead
     * receives A/B membership through abTestStatus on every event.
     */
    fun trackCohortAssigned(test: String, isTest: Boolean) {
        val cohort = if (isTest) {
            "test"
        } else {
            "control"
        }
        val eventProperties = Bundle().apply {
            putString("test", test)
            putString("cohort", cohort)
        }
        logFirebaseEvent("ABTestCohortAssigned", eventProperties)
    }

    /**
     * AppInstalled is on EVENTS_WHITE_LIST, so it reaches Amplitude even for sampled-out users.
     */
    fun trackAppInstalled() {
        logEvent("AppInstalled")
        logFBEvent("AppInstalled")
        logFirebaseEvent("AppInstalled")
    }

    fun trackAppLaunched() {
        logEvent("AppLaunched")
        logFBEvent("AppLaunched")
        logFirebaseEvent("AppLaunched")
    }

    fun trackFeedSelectorShown() {
        logEvent("FeedSelectorShown")
        logFBEvent("FeedSelectorShown")
        logFirebaseEvent("FeedSelectorShown")
    }

    fun trackFeedSelectorSelected(feedType: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("feed_type", feedType)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("feed_type", feedType)
        }
        logEvent("FeedSelectorTypeSelected", eventProperties)
        logFBEvent("FeedSelectorTypeSelected", bundle)
        logFirebaseEvent("FeedSelectorTypeSelected", bundle)
    }

    /**
     * getCode() supplies the current feed code, read once so the JSON and Bundle carry the same
     * value.
     */
    fun trackPreviewStarted(uid: String, type: StoryType) {
        val feedCode = getCode()
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
            eventProperties.put("story_type", type.type)
            eventProperties.put("feed_type", feedCode)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
            putString("story_type", type.type)
            putString("feed_type", feedCode)
        }
        logEvent("PreviewStarted", eventProperties)
        logFBEvent("PreviewStarted", bundle)
        logFirebaseEvent("PreviewStarted", bundle)
    }

    /**
     * Besides PreviewFollowed, this also emits HomeFeedStorySelected for the same story. That
     * second event calls getCode() again.
     */
    fun trackPreviewFollowed(uid: String, type: StoryType) {
        val feedCode = getCode()
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
            eventProperties.put("story_type", type.type)
            eventProperties.put("feed_type", feedCode)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
            putString("story_type", type.type)
            putString("feed_type", feedCode)
        }
        logEvent("PreviewFollowed", eventProperties)
        logFBEvent("PreviewFollowed", bundle)
        logFirebaseEvent("PreviewFollowed", bundle)
        // This is a second event with its own fresh properties, so the preview's story_type is not
        // included in it.
        trackHomeFeedStorySelected(uid)
    }

    fun trackHomeFeedDisplayed() {
        val feedCode = getCode()
        val eventProperties = JSONObject()
        try {
            eventProperties.put("feed_type", feedCode)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("feed_type", feedCode)
        }
        logEvent("HomeFeedDisplayed", eventProperties)
        logFBEvent("HomeFeedDisplayed", bundle)
        logFirebaseEvent("HomeFeedDisplayed", bundle)
    }

    fun trackHomeFeedStorySelected(uid: String) {
        val feedCode = getCode()
        val eventProperties = JSONObject()
        try {
            eventProperties.put("feed_type", feedCode)
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("feed_type", feedCode)
            putString("story_id", uid)
        }
        logEvent("HomeFeedStorySelected", eventProperties)
        logFBEvent("HomeFeedStorySelected", bundle)
        logFirebaseEvent("HomeFeedStorySelected", bundle)

    }

    /**
     * time and message are optional. When null, the key is left out of both the JSON and the
     * Bundle rather than sent as null.
     */
    fun trackForceFullScreen(uid: String, type: StoryType, time: Long? = null, message: Int? = null) {
        val feedCode = getCode()
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
            eventProperties.put("story_type", type.type)
            eventProperties.put("feed_type", feedCode)
            if (time != null) {
                // Integer division truncates, so a time of 2500 is sent as 2 and anything under
                // 1000 is sent as 0.
                eventProperties.put("time", time / 1000)
            }
            if (message != null) {
                eventProperties.put("message", message)
            }
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
            putString("story_type", type.type)
            putString("feed_type", feedCode)
            if (time != null) {
                putLong("time", time / 1000)
            }
            if (message != null) {
                putInt("message", message)
            }
        }
        logEvent("PreviewForceFullscreen", eventProperties)
        logFBEvent("PreviewForceFullscreen", bundle)
        logFirebaseEvent("PreviewForceFullscreen", bundle)
        // As with trackPreviewFollowed, a forced fullscreen also counts as a home-feed story
        // selection.
        trackHomeFeedStorySelected(uid)
    }

    /**
     * The alert type travels under the notification_type key; identity_uid identifies the chatbot
     * identity shown.
     */
    fun trackChatbotAlertShown(identityUid: String, type: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("identity_uid", identityUid)
            eventProperties.put("notification_type", type)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("identity_uid", identityUid)
            putString("notification_type", type)
        }
        logEvent("ChatBotAlertShown", eventProperties)
        logFirebaseEvent("ChatBotAlertShown", bundle)
        logFBEvent("ChatBotAlertShown", bundle)
    }

    /**
     * open_path records how the chatbot was reached, alongside the identity and notification type.
     */
    fun trackChatbotShown(identityUid: String, path: String, type: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("identity_uid", identityUid)
            eventProperties.put("open_path", path)
            eventProperties.put("notification_type", type)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("identity_uid", identityUid)
            putString("open_path", path)
            putString("notification_type", type)
        }
        logEvent("ChatBotShown", eventProperties)
        logFirebaseEvent("ChatBotShown", bundle)
        logFBEvent("ChatBotShown", bundle)
    }

    /**
     * Sends the message index, prompt index and three behaviour flags for one chatbot message. In
     * the Bundle the flags are real booleans, unlike audio_on elsewhere, which is stringified.
     */
    fun trackChatbotMessageSent(
        identityUid: String,
        index: Int,
        askNotifications: Boolean,
        closeConversation: Boolean,
        scheduleNext: Boolean,
        promptIndex: Int
    ) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("identity_uid", identityUid)
            eventProperties.put("Index", index)
            // These four keys come from the private constants, while identity_uid and Index are
            // literals.
            eventProperties.put(ASK_NOTIFICATION, askNotifications)
            eventProperties.put(CLOSE_CONVERSATION, closeConversation)
            eventProperties.put(SCHEDULE_NEXT, scheduleNext)
            eventProperties.put(PROMPT_INDEX, promptIndex)

        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("identity_uid", identityUid)
            putInt("Index", index)
            putBoolean(ASK_NOTIFICATION, askNotifications)
            putBoolean(CLOSE_CONVERSATION, closeConversation)
            putBoolean(SCHEDULE_NEXT, scheduleNext)
            putInt(PROMPT_INDEX, promptIndex)
        }
        logEvent("ChatBotMessageSent", eventProperties)
        logFirebaseEvent("ChatBotMessageSent", bundle)
        logFBEvent("ChatBotMessageSent", bundle)
    }

    /**
     * Selecting and unselecting watch later are separate event names with the same story_id
     * payload.
     */
    fun trackWatchLater(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("WatchLaterSelected", eventProperties)
        logFBEvent("WatchLaterSelected", bundle)
        logFirebaseEvent("WatchLaterSelected", bundle)

    }

    fun trackWatchLaterUnselected(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("WatchLaterUnselected", eventProperties)
        logFBEvent("WatchLaterUnselected", bundle)
        logFirebaseEvent("WatchLaterUnselected", bundle)
    }

    fun trackNotificationScheduled(type: String) {

    }

    /**
     * source and notification_type are recorded together, so sent and followed counts can be
     * matched per type and source.
     */
    fun trackNotificationSent(type: String, source: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("notification_type", type)
            eventProperties.put("source", source)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("notification_type", type)
            putString("source", source)
        }
        logEvent("NotificationSent", eventProperties)
        logFBEvent("NotificationSent", bundle)
        logFirebaseEvent("NotificationSent", bundle)
    }

    fun trackNotificationFollowed(type: String, source: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("notification_type", type)
            eventProperties.put("source", source)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("notification_type", type)
            putString("source", source)
        }
        logEvent("NotificationFollowed", eventProperties)
        logFBEvent("NotificationFollowed", bundle)
        logFirebaseEvent("NotificationFollowed", bundle)
    }

    fun trackForward(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("VideoSkipForward", eventProperties)
        logFBEvent("VideoSkipForward", bundle)
        logFirebaseEvent("VideoSkipForward", bundle)
    }

    fun trackRewind(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("VideoSkipRewind", eventProperties)
        logFBEvent("VideoSkipRewind", bundle)
        logFirebaseEvent("VideoSkipRewind", bundle)
    }

    /**
     * Logged to Amplitude and Facebook only; there is no Firebase SearchInitiated event.
     */
    fun trackSearchInitiated() {
        logEvent("SearchInitiated")
        logFBEvent("SearchInitiated")
    }

    /**
     * Sends StoryStarted and then EpisodeStarted with the same payload objects. In the Bundle,
     * audio_on is the string true or false, while in JSON it is a boolean.
     */
    fun trackStoryStarted(storyId: String, audio_on: Boolean) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyId)
            eventProperties.put("audio_on", audio_on)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyId)
            putString("audio_on", audio_on.toString())
        }
        logEvent("StoryStarted", eventProperties)
        logFBEvent("StoryStarted", bundle)
        logFirebaseEvent("StoryStarted", bundle)
        // Reuses the JSON and Bundle that the loggers have already filled in with the standard,
        // A/B and story test properties. Those puts overwrite the same keys again, so
        // EpisodeStarted ends up with the same contents.
        trackEpisodeStarted(eventProperties, bundle)
    }

    /**
     * Adds user_days, the day count since install, to the completion payload and then emits
     * EpisodeCompleted with the same objects.
     */
    fun trackStoryCompleted(storyId: String, audio_on: Boolean) {
        // Read once, so StoryCompleted and EpisodeCompleted report the same value even if the day
        // changes between the calls.
        val userDays = ConfigHelper.getCountDaysFromInstallDate(context)
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyId)
            eventProperties.put("user_days", userDays)
            eventProperties.put("audio_on", audio_on)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyId)
            putLong("user_days", userDays)
            putString("audio_on", audio_on.toString())
        }
        logEvent("StoryCompleted", eventProperties)
        logFBEvent("StoryCompleted", bundle)
        logFirebaseEvent("StoryCompleted", bundle)
        trackEpisodeCompleted(eventProperties, bundle)
    }

    /**
     * Private helper shared by text stories and VideoStarted, so text and video episodes produce
     * one common EpisodeStarted event.
     */
    private fun trackEpisodeStarted(eventProperties: JSONObject, bundle: Bundle) {
        logEvent("EpisodeStarted", eventProperties)
        logFBEvent("EpisodeStarted", bundle)
        logFirebaseEvent("EpisodeStarted", bundle)
    }

    private fun trackEpisodeCompleted(eventProperties: JSONObject, bundle: Bundle) {
        logEvent("EpisodeCompleted", eventProperties)
        logFBEvent("EpisodeCompleted", bundle)
        logFirebaseEvent("EpisodeCompleted", bundle)
    }

    // Sends a StoryRead event for every 25 messages reached, once per story and milestone
    fun trackStoryRead(messageIndex: Int, storyId: String, audio_on: Boolean) {
        // until excludes messageIndex itself, so a messageIndex of 100 covers 25, 50 and 75 but
        // not 100. Every call walks all milestones below the index, and the stored markers keep
        // repeats from being sent.
        for (index in 25 until messageIndex step 25) {
            if (index % 25 == 0) {
                // Values under 100 are zero-padded to three digits. For messageIndex 130 the names
                // are StoryRead025m, 050m, 075m, 100m and 125m.
                val eventName = "StoryRead" + (if (index < 100) "0$index" else index.toString()) + "m"
                // The marker key is the event name followed by the story id, so each milestone is
                // tracked separately per story. clearVideoViewEventsForStory does not remove these
                // keys.
                val eventKey = "$eventName$storyId"
                if (!preferences.contains(eventKey)) {
                    // The marker is written before any logger runs, so the milestone is treated as
                    // sent even if a backend call fails.
                    preferences.edit().putBoolean(eventKey, true).apply()
                    val eventProperties = JSONObject()
                    try {
                        eventProperties.put("story_id", storyId)
                        eventProperties.put("audio_on", audio_on)
                    } catch (e: JSONException) {
                    }
                    val bundle = Bundle().apply {
                        putString("story_id", storyId)
                        putString("audio_on", audio_on.toString())
                    }
                    // Every new milestone goes to Firebase. Continuing the example of 130, only
                    // StoryRead100m also reaches Facebook and Amplitude, and Amplitude still
                    // applies its sampling gate.
                    logFirebaseEvent(eventName, bundle)
                    if (AMPLITUDE_STORY_READ.contains(eventName)) {
                        logFBEvent(eventName, bundle)
                        logEvent(eventName, eventProperties)
                    }
                }
            }
        }
    }

    /**
     * No story or section is attached; only the standard properties go with ProfileShown.
     */
    fun trackProfileShown() {
        logEvent("ProfileShown")
        logFBEvent("ProfileShown")
        logFirebaseEvent("ProfileShown")
    }

    /**
     * section names the profile list that the story was picked from.
     */
    fun trackProfileStorySelected(uid: String, section: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
            eventProperties.put("section", section)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
            putString("section", section)
        }
        logEvent("ProfileStorySelected", eventProperties)
        logFBEvent("ProfileStorySelected", bundle)
        logFirebaseEvent("ProfileStorySelected", bundle)
    }

    /**
     * Same payload as ProfileStorySelected, under the StoryRemoved event name.
     */
    fun trackStoryRemoved(uid: String, section: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
            eventProperties.put("section", section)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
            putString("section", section)
        }
        logEvent("StoryRemoved", eventProperties)
        logFBEvent("StoryRemoved", bundle)
        logFirebaseEvent("StoryRemoved", bundle)
    }

    fun trackSignupShown() {
        logEvent("SignUpShown")
        logFBEvent("SignUpShown")
        logFirebaseEvent("SignUpShown")
    }

    /**
     * type.type is the string form of the sign-up method. The same key is used by SignupCompleted
     * and LoginCompleted.
     */
    fun trackSignupFollowed(type: SignupType) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("signup_type", type.type)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("signup_type", type.type)
        }
        logEvent("SignUpFollowed", eventProperties)
        logFBEvent("SignUpFollowed", bundle)
        logFirebaseEvent("SignUpFollowed", bundle)
    }

    fun trackDiscoverDisplayed() {
        logEvent("SearchAndDiscoverDisplayed")
        logFBEvent("SearchAndDiscoverDisplayed")
        logFirebaseEvent("SearchAndDiscoverDisplayed")
    }

    /**
     * sectionTitle and layout may be null. org.json's put with a null value removes the key, so
     * Amplitude omits it, while the Bundle stores an explicit null.
     */
    fun trackDiscoverSelected(sectionTitle: String?, layout: String?, uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
            eventProperties.put("section", sectionTitle)
            eventProperties.put("layout", layout)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
            putString("section", sectionTitle)
            putString("layout", layout)
        }
        logEvent("DiscoverFeatureSelected", eventProperties)
        logFBEvent("DiscoverFeatureSelected", bundle)
        logFirebaseEvent("DiscoverFeatureSelected", bundle)
    }

    /**
     * The genre chosen from search is sent under search_genre. trackSearchResultSelected uses the
     * plain genre key instead.
     */
    fun trackSearchGenreSelected(genreName: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("search_genre", genreName)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("search_genre", genreName)
        }
        logEvent("SearchGenreSelected", eventProperties)
        logFBEvent("SearchGenreSelected", bundle)
        logFirebaseEvent("SearchGenreSelected", bundle)
    }

    /**
     * Unlike trackDiscoverSelected, null terms or genre are skipped explicitly, so neither JSON
     * nor Bundle contains those keys.
     */
    fun trackSearchResultSelected(source: String, terms: String?, genreName: String?, uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("source_type", source)
            if (terms != null) {
                eventProperties.put("search_terms", terms)
            }
            if (genreName != null) {
                eventProperties.put("genre", genreName)
            }
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("source_type", source)
            if (terms != null) {
                putString("search_terms", terms)
            }
            if (genreName != null) {
                putString("genre", genreName)
            }
            putString("story_id", uid)
        }
        logEvent("SearchResultSelected", eventProperties)
        logFBEvent("SearchResultSelected", bundle)
        logFirebaseEvent("SearchResultSelected", bundle)
    }

    /**
     * Sign-up and login completions carry the same signup_type payload and differ only in event
     * name.
     */
    fun trackSignupCompleted(type: SignupType) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("signup_type", type.type)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("signup_type", type.type)
        }
        logEvent("SignupCompleted", eventProperties)
        logFBEvent("SignupCompleted", bundle)
        logFirebaseEvent("SignupCompleted", bundle)
    }

    fun trackLoginCompleted(type: SignupType) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("signup_type", type.type)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("signup_type", type.type)
        }
        logEvent("LoginCompleted", eventProperties)
        logFBEvent("LoginCompleted", bundle)
        logFirebaseEvent("LoginCompleted", bundle)
    }

    /**
     * The four audio story methods share this story_id-only payload. Only trackAudioStoryPlayed is
     * limited to once per story.
     */
    fun trackAudioStoryStarted(storyId: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyId)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyId)
        }
        logEvent("AudioStoryStarted", eventProperties)
        logFBEvent("AudioStoryStarted", bundle)
        logFirebaseEvent("AudioStoryStarted", bundle)
    }

    fun trackAudioStoryPaused(storyId: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyId)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyId)
        }
        logEvent("AudioStoryPaused", eventProperties)
        logFBEvent("AudioStoryPaused", bundle)
        logFirebaseEvent("AudioStoryPaused", bundle)
    }

    fun trackAudioStoryStopped(storyId: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyId)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyId)
        }
        logEvent("AudioStoryStopped", eventProperties)
        logFBEvent("AudioStoryStopped", bundle)
        logFirebaseEvent("AudioStoryStopped", bundle)
    }

    /**
     * StoryLog keeps track of whether audio has played for this story, so AudioStoryPlayed fires
     * at most once per story, as long as that record lasts.
     */
    fun trackAudioStoryPlayed(storyId: String) {
        if (!StoryLog.checkIsAudioPlayed(storyId)) {
            val eventProperties = JSONObject()
            try {
                eventProperties.put("story_id", storyId)
            } catch (e: JSONException) {
            }
            val bundle = Bundle().apply {
                putString("story_id", storyId)
            }
            logEvent("AudioStoryPlayed", eventProperties)
            logFBEvent("AudioStoryPlayed", bundle)
            logFirebaseEvent("AudioStoryPlayed", bundle)
            // The story is marked only after all three loggers return, unlike trackStoryRead,
            // which marks first.
            StoryLog.setAudioPlayed(storyId)
        }
    }

    /**
     * Closed caption on and off use the same story_id payload under two event names.
     */
    fun trackCCOn(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("ClosedCaptionsTurnedOn", eventProperties)
        logFBEvent("ClosedCaptionsTurnedOn", bundle)
        logFirebaseEvent("ClosedCaptionsTurnedOn", bundle)
    }

    fun trackCCOff(uid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", uid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", uid)
        }
        logEvent("ClosedCaptionsTurnedOff", eventProperties)
        logFBEvent("ClosedCaptionsTurnedOff", bundle)
        logFirebaseEvent("ClosedCaptionsTurnedOff", bundle)
    }

    /**
     * Shared sender for video events whose name is given by the caller, including the VideoViewed
     * milestones. Only VideoStarted and VideoCompleted also emit the generic episode events.
     */
    fun trackVideoStory(storyId: String, eventType: String, orientation: Orientation) {
        val eventProperties = JSONObject()
        try {
            // The JSON holds the Orientation object itself, while the Bundle holds its orientation
            // string.
            eventProperties.put("orientation", orientation)
            eventProperties.put("story_id", storyId)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("orientation", orientation.orientation)
            putString("story_id", storyId)
        }
        logEvent(eventType, eventProperties)
        logFBEvent(eventType, bundle)
        logFirebaseEvent(eventType, bundle)
        // Milestone names such as VideoViewed30s match neither branch, so they never produce
        // episode events.
        if (eventType == "VideoStarted") {
            trackEpisodeStarted(eventProperties, bundle)
        } else if (eventType == "VideoCompleted") {
            trackEpisodeCompleted(eventProperties, bundle)
        }
    }

    /**
     * eventPublisher.trackStoryStarted decides whether this start counts. When it returns false,
     * no analytics event is sent at all.
     */
    fun trackVideoStarted(story: NewStory, orientation: Orientation) {
        val needSendEpisodeStarted = eventPublisher.trackStoryStarted(context, story)
        if (needSendEpisodeStarted) {
            trackVideoStory(story.uid, "VideoStarted", orientation)
        }
    }

    /**
     * Completion is likewise gated by eventPublisher. Only a counted completion increments the
     * read-story count used in subscription payloads.
     */
    fun trackVideoStoryCompleted(story: NewStory, orientation: Orientation) {
        val needSendEpisodeCompleted = eventPublisher.trackStoryCompleted(context, story)
        if (needSendEpisodeCompleted) {
            trackVideoStory(story.uid, "VideoCompleted", orientation)
            // Incremented after the events are sent, so the VideoCompleted payload does not yet
            // include this story in any count.
            ConfigHelper.incrementCountReadStory(context)
        }
    }

    /**
     * currentPosition and duration are in milliseconds, since thresholds are compared as seconds
     * times 1000. One call can fire several milestones if playback jumped past them.
     */
    fun trackVideoViewed(story: NewStory, currentPosition: Int, duration: Int, orientation: Orientation) {

        for (seconds in videoSecondsEvent) {
            val eventName = "VideoViewed" + seconds + "s"
            val eventKey = "$eventName${story.uid}"

            // At currentPosition 65000, the 3, 10, 30 and 60 second milestones fire if their
            // markers are missing; 120 does not.
            if (currentPosition >= seconds * 1000 && !preferences.contains(eventKey)) {
                Log.d("EventKey", "track $eventKey")
                // The marker is written with apply before sending, so repeated calls for the same
                // position do not send the milestone twice.
                preferences.edit().putBoolean(eventKey, true).apply()
                MiscHelper.debug("Send event $eventName")
                trackVideoStory(story.uid, eventName, orientation)
                // eventPublisher also gets the watched position, once for each newly crossed
                // seconds milestone. The percent milestones below do not notify it.
                eventPublisher.trackVideoWatched(context, story, currentPosition)
            }
        }

        for (percentNumber in videoPercentEvent) {
            val eventName = "VideoViewed" + percentNumber + "pt"
            val eventKey = "$eventName${story.uid}"
            // For a duration of 200000 ms, the 70 percent threshold is 140000 and the 95 percent
            // threshold is 190000. A duration of 0 gives 0, so both percent events fire on the
            // first call.
            val percentResult = (duration * (percentNumber.toDouble() / 100)).toInt()

            // The percent events use the same marker scheme, so clearVideoViewEventsForStory
            // resets them together with the seconds events.
            if (currentPosition >= percentResult && !preferences.contains(eventKey)) {
                Log.d("EventKey", "track $eventKey")
                preferences.edit().putBoolean(eventKey, true).apply()
                MiscHelper.debug("Send event $eventName")
                trackVideoStory(story.uid, eventName, orientation)
            }
        }
    }

    /**
     * Reports the paused position only to eventPublisher; no analytics event is logged.
     */
    fun trackVideoPaused(story: NewStory, timeInMillis: Int) {
        eventPublisher.trackVideoWatched(context, story, timeInMillis)
    }

    /**
     * The timer and speed-up methods send only the event name to all three backends.
     */
    fun trackTimerShown() {
        logEvent("TimerShown")
        logFBEvent("TimerShown")
        logFirebaseEvent("TimerShown")
    }

    fun trackSpeedUpFollowed() {
        logEvent("SpeedUpTimeFollowed")
        logFBEvent("SpeedUpTimeFollowed")
        logFirebaseEvent("SpeedUpTimeFollowed")
    }

    /**
     * The ad reel and skip-ads methods carry just the story uid as story_id.
     */
    fun trackAdReelShown(storyUid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyUid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyUid)
        }
        logEvent("AdReelShown", eventProperties)
        logFBEvent("AdReelShown", bundle)
        logFirebaseEvent("AdReelShown", bundle)
    }

    fun trackSkipAds(storyUid: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyUid)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyUid)
        }
        logEvent("SkipAdsFollowed", eventProperties)
        logFBEvent("SkipAdsFollowed", bundle)
        logFirebaseEvent("SkipAdsFollowed", bundle)
    }

    /**
     * Amplitude and Firebase receive SubscribeInitiated with usage counters. Facebook receives its
     * standard checkout-initiated event instead, carrying price and product data.
     */
    fun trackSubscribeInitiated(price: Double, currency: String, type: String, productId: String, paywallType: String) {
        val eventProperties = JSONObject()
        try {
            // These counters come from ConfigHelper at call time. num_stories_read is sent as a
            // Long in the Bundle, and num_free_stories as an Int.
            eventProperties.put("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
            eventProperties.put("num_stories_read", ConfigHelper.countReadStory)
            eventProperties.put("user_days", ConfigHelper.getCountDaysFromInstallDate(context))
            eventProperties.put("paywall_type", paywallType)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putInt("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
            putLong("num_stories_read", ConfigHelper.countReadStory)
            putLong("user_days", ConfigHelper.getCountDaysFromInstallDate(context))
            putString("paywall_type", paywallType)
        }
        logEvent("SubscribeInitiated", eventProperties)
        logFirebaseEvent("SubscribeInitiated", bundle)
        // A quantity of 1 is passed as the string "1", which matches how the Facebook parameter is
        // written below.
        fbTrackPurchaseInitiate(price, currency, type, productId, "1", paywallType)
    }

    /**
     * Builds a Facebook-only payload, which does not pass through setStandardProperties, so it has
     * no subscription or attribution keys. ftux_mood_choice is added only when a genre choice is
     * stored.
     */
    private fun fbTrackPurchaseInitiate(price: Double, currency: String, type: String, id: String, count: String, paywallType: String) {
        val bundle = Bundle().apply {
            // The price is sent as its Double string, so 4.99 becomes "4.99".
            putString("price", price.toString())
            putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency)
            putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, count)
            putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, type)
            putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id)
            putString("paywall_type", paywallType)

            val choice = ConfigHelper.getUserGenreChoice(context)
            if (choice != null) {
                putString("ftux_mood_choice", choice)
            }
        }
        // Logged directly on facebookLogger under the SDK's standard event name, not under
        // SubscribeInitiated.
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, bundle)
        MiscHelper.debug("trackPurchaseInitiate")
    }

    /**
     * Records a completed purchase: Amplitude and Firebase get SubscribeCompleted with revenue,
     * counters and the purchase time in three forms, Amplitude also gets a revenue record, and
     * Facebook gets a purchase event.
     */
    fun trackSubscribeCompleted(
        storyUid: String,
        revenue: Double,
        currency: String,
        paywallType: String,
        productId: String,
        purchaseTimeMs: Long
    ) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyUid)
            // If revenue is NaN or infinite, put throws and the catch skips every later key in
            // this block, while the Bundle still receives all of them.
            eventProperties.put("revenue", revenue)
            eventProperties.put("currency", currency)
            eventProperties.put("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
            eventProperties.put("num_stories_read", ConfigHelper.countReadStory)
            eventProperties.put("user_days", ConfigHelper.getCountDaysFromInstallDate(context))
            eventProperties.put("paywall_type", paywallType)
            eventProperties.put("purchase_date_ms", purchaseTimeMs)
            // The purchase time is formatted in fixed GMT and in GMT-8. A value of 0 yields
            // 1970-01-01T00:00:00.000+0000 and 1969-12-31T16:00:00.000-0800.
            eventProperties.put("purchase_date_utc", purchaseTimeMs.getTimeForTimezone("GMT"))
            eventProperties.put("purchase_date_pst", purchaseTimeMs.getTimeForTimezone("GMT-8"))
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyUid)
            putDouble("revenue", revenue)
            putString("currency", currency)
            putInt("num_free_stories", ConfigHelper.freeStoriesPerPeriodCount)
            putLong("num_stories_read", ConfigHelper.countReadStory)
            putLong("user_days", ConfigHelper.getCountDaysFromInstallDate(context))
            putString("paywall_type", paywallType)
            putLong("purchase_date_ms", purchaseTimeMs)
            putString("purchase_date_utc", purchaseTimeMs.getTimeForTimezone("GMT"))
            putString("purchase_date_pst", purchaseTimeMs.getTimeForTimezone("GMT-8"))
        }
        // SubscribeCompleted is on EVENTS_WHITE_LIST, so sampled-out users still report it to
        // Amplitude.
        logEvent("SubscribeCompleted", eventProperties)
        logFirebaseEvent("SubscribeCompleted", bundle)

        // The Amplitude revenue product id is ConfigHelper.getSubscriptionType(), not the
        // productId argument, which goes only to Facebook.
        val cohortRevenue: Revenue = Revenue()
            .setProductId(ConfigHelper.getSubscriptionType())
            .setPrice(revenue)
            .setQuantity(1)
        // logRevenueV2 is called directly, so it does not pass through logEvent's sampling gate or
        // get its extra properties.
        amplitudeClient.logRevenueV2(cohortRevenue)
        fbTrackPurchaseComplete(revenue, currency, "subscription", productId, "1")
    }


    /**
     * Sent to Amplitude and Firebase only. retry marks whether this acknowledgement came from a
     * retry attempt.
     */
    fun trackSubscriptionAcknowledged(retry: Boolean = false) {
        val eventProperties = JSONObject()
        // A boolean put cannot throw here, which is why no try block is needed.
        eventProperties.put("retry", retry)
        val bundle = Bundle().apply {
            putBoolean("retry", retry)
        }
        logEvent("SubscriptionAcknowledged", eventProperties)
        logFirebaseEvent("SubscriptionAcknowledged", bundle)
    }

    /**
     * Failure counterpart with the same retry flag and the same two backends.
     */
    fun trackSubscriptionAcknowledgedFailed(retry: Boolean = false) {
        val eventProperties = JSONObject()
        eventProperties.put("retry", retry)
        val bundle = Bundle().apply {
            putBoolean("retry", retry)
        }
        logEvent("SubscriptionAcknowledgedFailed", eventProperties)
        logFirebaseEvent("SubscriptionAcknowledgedFailed", bundle)
    }

    /**
     * Sends a Facebook purchase with amount and currency as typed values. The Bundle carries only
     * item count, content type, product id and an optional genre choice.
     */
    private fun fbTrackPurchaseComplete(price: Double, currency: String, type: String, productId: String, count: String) {
        val bundle = Bundle().apply {
            putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, count)
            putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, type)
            putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)

            val choice = ConfigHelper.getUserGenreChoice(context)
            if (choice != null) {
                putString("ftux_mood_choice", choice)
            }
        }
        // Currency.getInstance throws IllegalArgumentException for an unknown currency code. The
        // RuntimeException catch turns that into a debug message, and no purchase is logged.
        try {
            facebookLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), bundle)
        } catch (e: RuntimeException) {
            MiscHelper.debug(e.message)
        }
        MiscHelper.debug("trackPurchaseComplete")
    }

    /**
     * The three promo methods send only their event names.
     */
    fun trackNewPromoShown() {
        logEvent("NewPromoShown")
        logFBEvent("NewPromoShown")
        logFirebaseEvent("NewPromoShown")
    }

    fun trackNewPromoDismissed() {
        logEvent("NewPromoDismissed")
        logFBEvent("NewPromoDismissed")
        logFirebaseEvent("NewPromoDismissed")
    }

    fun trackNewPromoFollowed() {
        logEvent("NewPromoFollowed")
        logFBEvent("NewPromoFollowed")
        logFirebaseEvent("NewPromoFollowed")
    }

    /**
     * Pairs the story that triggered the paywall with its paywall type.
     */
    fun trackPaywallShown(storyUid: String, paywallType: String) {
        val eventProperties = JSONObject()
        try {
            eventProperties.put("story_id", storyUid)
            eventProperties.put("paywall_type", paywallType)
        } catch (e: JSONException) {
        }
        val bundle = Bundle().apply {
            putString("story_id", storyUid)
            putString("paywall_type", paywallType)
        }
        logEvent("PaywallShown", eventProperties)
        logFBEvent("PaywallShown", bundle)
        logFirebaseEvent("PaywallShown", bundle)
    }

    /**
     * Read from the Amplitude client on each access, so it reflects any change the client makes to
     * its device id.
     */
    val amplitudeDeviceId: String
        get() = amplitudeClient.deviceId

    /**
     * Removes every VideoViewed marker for the story, so trackVideoViewed will send those
     * milestones again. Keys are rebuilt with the same formula, so the name formats in both
     * methods must stay identical.
     */
    fun clearVideoViewEventsForStory(storyId: String) {
        val editor = preferences.edit()
        for (seconds in videoSecondsEvent) {
            val eventName = "VideoViewed" + seconds + "s"
            val eventKey = "$eventName$storyId"
            Log.d("EventKey", "delete $eventKey")
            editor.remove(eventKey)
        }
        for (percentNumber in videoPercentEvent) {
            val eventName = "VideoViewed" + percentNumber + "pt"
            val eventKey = "$eventName$storyId"
            Log.d("EventKey", "delete $eventKey")
            editor.remove(eventKey)
        }

        // commit writes synchronously, so the markers are gone before this returns, unlike the
        // apply calls used when they are set.
        editor.commit()
    }

    /**
     * Amplitude sender. It adds standard properties, then A/B flags, then the story test id, so a
     * later source overwrites an earlier one on the same key, event-specific keys included.
     */
    private fun logEvent(eventName: String, eventProperties: JSONObject = JSONObject()) {
        // Sampled-out users still send the allow-listed events. Every other event is dropped here
        // without touching its properties.
        if (ConfigHelper.shouldUserSendEvent() || EVENTS_WHITE_LIST.contains(eventName)) {
            setStandardProperties(eventProperties)
            setABTestProperties(eventProperties)
            setSetStoryTestProperty(eventProperties)
            amplitudeClient.logEvent(eventName, eventProperties)
            Log.d("Analytics", "Amplitude Analytics $eventName $eventProperties")
        }
    }

    /**
     * The default Bundle is created fresh on each call. A Bundle passed in is modified in place
     * and, in most callers, reused for Firebase.
     */
    private fun logFBEvent(eventName: String, eventProperties: Bundle = Bundle()) {
        setStandardProperties(eventProperties)
        facebookLogger.logEvent(eventName, eventProperties)
    }

    /**
     * Same in-place enrichment as the Facebook path. Firebase events get no A/B or story test
     * properties, and here those live on user properties set in initialize.
     */
    private fun logFirebaseEvent(eventName: String, eventProperties: Bundle = Bundle()) {
        setStandardProperties(eventProperties)
        firebaseAnalytics.logEvent(eventName, eventProperties)
        Log.d("Analytics", "Firebase Analytics $eventName $eventProperties")
    }

    /**
     * Copies each A/B flag into the Identify and returns the same instance for chaining. With
     * abTestStatus still null, it returns the Identify unchanged.
     */
    private fun setABTestProperties(identify: Identify): Identify {
        abTestStatus?.let {
            for ((key, value) in it) {
                identify.set(key, value)
            }
        }
        return identify
    }

    /**
     * Runs only when the stored language is en, or when no language is stored. It sets the insight
     * split value as a user property and logs InsightsTestAssigned to Firebase.
     */
    private fun setInsightTestProperty(identify: Identify): Identify {
        // A non-English language skips both the property and the Firebase event.
        if (preferences.getString("language", "en") != "en") return identify
        val newTestInsightsValue = preferences.getString("InsightTest", null)
        if (newTestInsightsValue != null) {
            identify.set("InsightsSplitTest", newTestInsightsValue)
            val bundle = Bundle().apply {
                putString("InsightsSplitTest", newTestInsightsValue)
            }
            logFirebaseEvent("InsightsTestAssigned", bundle)
        }
        return identify
    }

    /**
     * Sets the StoryTest value on both the Amplitude identify and Firebase user properties, under
     * the same English-only rule as the insight test.
     */
    private fun setSetStoryTestProperty(identify: Identify) {
        if (preferences.getString("language", "en") != "en") return
        val sctUid = preferences.getString("StoryTestUID_scary", null)
        if (sctUid != null) {
            identify.set("StoryTest", sctUid)
            firebaseAnalytics.setUserProperty("StoryTest", sctUid)
        }
    }

    /**
     * Bundle counterpart of the JSON version below. Attribution defaults to "-" when not stored,
     * so every Facebook and Firebase event carries both keys.
     */
    private fun setStandardProperties(bundle: Bundle) {
        bundle.putString("subscription_type", ConfigHelper.getSubscriptionType())
        // The getString default means a missing value comes back as "-" rather than null.
        val network = preferences.getString("ad_network", "-")
        if (network != null) {
            bundle.putString("ad_network", network)
        }
        val campaign = preferences.getString("ad_campaign", "-")
        if (campaign != null) {
            bundle.putString("ad_campaign", campaign)
        }
    }

    /**
     * JSON counterpart of the Identify version. Each A/B flag is stored as a boolean under the
     * test name.
     */
    private fun setABTestProperties(eventProperties: JSONObject) {
        try {
            abTestStatus?.let {
                for ((key, value) in it) {
                    eventProperties.put(key, value)
                }
            }
        } catch (e: JSONException) {
        }
    }

    /**
     * Adds the story test uid to each Amplitude event under the same English-only condition used
     * for the user property.
     */
    private fun setSetStoryTestProperty(eventProperties: JSONObject) {
        if (preferences.getString("language", "en") != "en") return
        val sctUid = preferences.getString("StoryTestUID_scary", null)
        if (sctUid != null) {
            eventProperties.put("StoryTest", sctUid)
        }
    }

    /**
     * Mirrors the Bundle version key for key, so all three backends see the same subscription type
     * and attribution values.
     */
    private fun setStandardProperties(eventProperties: JSONObject) {
        try {
            eventProperties.put("subscription_type", ConfigHelper.getSubscriptionType())
            val network = preferences.getString("ad_network", "-")
            if (network != null) {
                eventProperties.put("ad_network", network)
            }
            val campaign = preferences.getString("ad_campaign", "-")
            if (campaign != null) {
                eventProperties.put("ad_campaign", campaign)
            }
        } catch (e: JSONException) {
        }
    }

    /**
     * Counts how many whole periods have passed since the expected renewal date, and returns 0
     * when that date is still in the future. The period is the product's period multiplied out to
     * milliseconds, which suggests a unit of days.
     */
    private fun getSubscriptionRenewal(): Int {
        val subscriptionSku = ConfigHelper.subscription
        // The !! throws a NullPointerException if no product matches the stored subscription sku.
        val period = Product.getSubscriptionBySku(subscriptionSku)!!.period * 24 * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // For a 30-day period with a renewal count of 2, renewal is 90 days after subscribeDate. A
        // count of 0 gives one period, the same as the else branch.
        val renewal = if (ConfigHelper.subscriptionRenewal > 0) {
            period + ConfigHelper.subscriptionRenewal * period
        } else {
            period
        }
        val renewalDate = ConfigHelper.subscribeDate + renewal
        // The result is the time elapsed past renewalDate divided by one period, so a date exactly
        // on renewal returns 0.
        if (renewalDate < now) {
            return ceil(((now - renewalDate) / period).toDouble()).toInt()
        }
        return 0
    }

    /**
     * Member extension, so it can only be called inside this class. It formats epoch milliseconds
     * as an ISO-like timestamp with millis and an RFC 822 offset.
     */
    fun Long.getTimeForTimezone(timeZone: String): String {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise. GMT-8 is a fixed
        // offset and never shifts for daylight saving.
        val tz = TimeZone.getTimeZone(timeZone)
        val now = Date(this)
        // A new formatter is created on each call, with Locale.US so digits and the pattern do not
        // depend on the device locale.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        formatter.timeZone = tz
        return formatter.format(now)
    }
}
