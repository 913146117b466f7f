/*
 * Runs the story screen as an MVI view. Lifecycle callbacks, back presses, activity results and
 * callbacks from the reader and player all become StoryIntent values through emitIntent. The view
 * model answers with StoryState values, and render maps each one onto the reader, the video
 * player, a dialog, a fragment or another activity. The reader and player are looked up by id on
 * every access instead of being cached. The extras keys declared here are read in onCreate and
 * reused when render starts the next story. The request codes let onActivityResult send paywall,
 * rating, feedback and podcast results back as intents.
 */
package tv.zalbevik.hooked.features.story

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.core.IView
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.common.hide
import tv.zalbevik.hooked.core.common.isVisible
import tv.zalbevik.hooked.core.common.show
import tv.zalbevik.hooked.features.HomeActivity
import tv.zalbevik.hooked.features.chatbot.CHAT_PATH
import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.ChatbotActivity
import tv.zalbevik.hooked.features.engagement.FeedbackInterstitialActivity
import tv.zalbevik.hooked.features.engagement.NEW_RELEASE_SHOWN
import tv.zalbevik.hooked.features.engagement.NewRelease
import tv.zalbevik.hooked.features.engagement.PodcastInterstitialActivity
import tv.zalbevik.hooked.features.engagement.RatingActivity
import tv.zalbevik.hooked.features.episodes.CURRENT_SEASON
import tv.zalbevik.hooked.features.episodes.EpisodesBottomSheetFragment
import tv.zalbevik.hooked.features.episodes.SEASON_COUNT
import tv.zalbevik.hooked.features.episodes.SeasonsFragment
import tv.zalbevik.hooked.features.notifications.NotificationType
import tv.zalbevik.hooked.features.paywall.PAYWALL_CLOSE_RESTRICTED
import tv.zalbevik.hooked.features.paywall.PAYWALL_SUBSCRIBED
import tv.zalbevik.hooked.features.paywall.PAYWALL_SUPERHOOT_BYPASS
import tv.zalbevik.hooked.features.paywall.PaywallActivity
import tv.zalbevik.hooked.features.story.reader.MVIReaderView
import tv.zalbevik.hooked.features.story.reader.ReaderFrameView
import tv.zalbevik.hooked.helpers.ConfigHelper

/**
 * Intent-extra keys read in onCreate. STORY_UID_EXTRA, NAVIGATION_CONTEXT and the literal
 * "sectionId" are also the only extras render puts on the next story's intent.
 */
const val STORY_OBJECT_ID_EXTRA = "storyId"
const val STORY_SERIES_IDENTIFIER = "seriesId"
const val NAVIGATION_CONTEXT = "navigationContext"
const val FROM_NOTIFICATION = "notification"
/**
 * Used as a SharedPreferences key, not an extra: it reads true until render has shown a text story
 * once.
 */
const val FTUX = "ftux"
const val STORY_TIME = "time"
const val NOTIFICATION_SOURCE = "notificationSource"
const val NOTIFICATION_TYPE = "notificationType"
const val SEQUENCE_CHANNEL = "sequence_channel"
const val SEQUENCE_LANGUAGE = "sequence_language"
const val STORY_UID_EXTRA = "storyUID"
const val PREVIOUS_PORTRAIT = "previous_portrait"
const val STORY_MESSAGE_NUMBER = "messageNumber"
const val STORY_AUTOREAD = "autoRead"
const val STORY_WITH_AUDIO = "withAudio"
const val STORY_FROM_PREVIEW_POSITION = "fromPreviewPosition"
const val STORY_FROM_DISCOVER = "fromDiscover"

/**
 * Request codes for startActivityForResult. onActivityResult turns these four into intents;
 * results arriving with any other code fall through its when and are ignored.
 */
const val PAY_WALL_REQUEST_ACTIVITY = 101
const val RATE_US_REQUEST = 102
const val FEEDBACK_REQUEST = 104
const val SPOTIFY_REQUEST = 105

/**
 * Used for the new-release screen started from ShowStoryEnd; onActivityResult has no branch for
 * it, so that result is dropped.
 */
const val NEW_RELEASE_REQUEST_ACTIVITY = 300

/**
 * The story screen: a chat-style reader for text stories and a player for video ones. It turns
 * the extras it is started with into InitializeStory and renders every state of its view model.
 */
open class StoryActivity : IView<StoryIntent, StoryState, StoryMVIViewModel>(), IntentListener {
    /**
     * Obtained through Koin's viewModel delegate, so the instance lives in the activity's
     * ViewModelStore like any AndroidX ViewModel.
     */
    override val viewModel: StoryMVIViewModel by viewModel()
    /**
     * Koin-injected; render reads and writes the FTUX flag here and reads the new-release flag.
     */
    override val preferences: SharedPreferences by inject()

    /**
     * Looked up on each access, so it can only be used after setContentView in onCreate.
     */
    private val readerView: MVIReaderView
        get() = findViewById(R.id.readerView)
    private val videoPlayer: VideoPlayer
        get() = findViewById(R.id.videoPlayer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story)

        // A chatbot notification opens the conversation instead of a story.
        if (intent.getStringExtra(NOTIFICATION_TYPE) == NotificationType.CHATBOT.propertyName) {
            // Both string extras are force-unwrapped, so a chatbot notification without
            // identityUid or conversationId throws here. The finish and return that follow mean
            // InitializeStory is never emitted for this case.
            startActivity(
                ChatbotActivity.getChatbotIntent(
                    this,
                    intent.getStringExtra("identityUid")!!,
                    intent.getStringExtra("conversationId")!!,
                    CHAT_PATH.NOTIFICATION_CENTER,
                    intent.getSerializableExtra(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type) as CHATBOT_NOTIFICATION_TYPE
                )
            )
            finish()
            return
        }

        // The deep-link channel and language are assigned before InitializeStory is emitted, so
        // they are already set whenever that intent is processed.
        viewModel.channelDeeplink = intent.getStringExtra(SEQUENCE_CHANNEL)
        viewModel.languageDeeplink = intent.getStringExtra(SEQUENCE_LANGUAGE)
        // Missing extras fall back to defaults: navigation context OTHER, message 1, time 0, and
        // false for each flag. The preview position uses -1 to mean absent. takeIf turns -1 into
        // null, while 0 or any positive value is kept; for example, 0 stays 0L.
        emitIntent(
            InitializeStory(
                navigationContext = intent.getSerializableExtra(NAVIGATION_CONTEXT) as NavigationContext? ?: NavigationContext.OTHER,
                objectId = intent.getStringExtra(STORY_OBJECT_ID_EXTRA),
                uid = intent.getStringExtra(STORY_UID_EXTRA),
                isFromDiscover = intent.getBooleanExtra(STORY_FROM_DISCOVER, false),
                messageNumber = intent.getIntExtra(STORY_MESSAGE_NUMBER, 1),
                time = intent.getIntExtra(STORY_TIME, 0),
                fromPreviewPosition = intent.getLongExtra(STORY_FROM_PREVIEW_POSITION, -1).takeIf { it >= 0 },
                autoRead = intent.getBooleanExtra(STORY_AUTOREAD, false),
                withAudio = intent.getBooleanExtra(STORY_WITH_AUDIO, false),
                isPreviousPortrait = intent.getBooleanExtra(PREVIOUS_PORTRAIT, false),
                sectionId = intent.getStringExtra("sectionId")
            )
        )
    }

    /**
     * IntentListener hook through which the reader and VideoPlayer push their intents along the
     * same emitIntent path as the activity.
     */
    override fun forwardIntent(intent: StoryIntent) = emitIntent(intent)

    override fun onResume() {
        super.onResume()
        emitIntent(ActivityOnResume)
    }

    override fun onPause() {
        // The reader's current message count is read and sent with the pause intent before
        // super.onPause runs.
        emitIntent(ActivityOnPaused(readerView.getMessagesCount()))
        super.onPause()
    }

    override fun onStop() {
        emitIntent(ActivityOnStopped)
        super.onStop()
    }

    override fun onDestroy() {
        // As in onPause and onStop, the intent is emitted before the superclass call.
        emitIntent(ActivityOnDestroy)
        super.onDestroy()
    }

    /**
     * Back is routed as GoToDashboard instead of the default finish. The activity only closes
     * through ExitStory, ShowDashboard, ShowNextStory, the error dialog or the mature-content
     * refusal.
     */
    override fun onBackPressed() = emitIntent(GoToDashboard)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Subscribing and the superhoot bypass both count as subscribed.
            // PAYWALL_CLOSE_RESTRICTED closes with true, and any other result code closes with
            // false.
            PAY_WALL_REQUEST_ACTIVITY -> when (resultCode) {
                PAYWALL_SUBSCRIBED, PAYWALL_SUPERHOOT_BYPASS -> emitIntent(OnPaywallSubscribed)
                PAYWALL_CLOSE_RESTRICTED -> emitIntent(OnPaywallClosed(true))
                else -> emitIntent(OnPaywallClosed(false))
            }
            // The result codes from the rating, feedback and podcast screens are not inspected;
            // returning from any of them only resumes the story.
            RATE_US_REQUEST -> emitIntent(ResumeAfterRateUs)
            FEEDBACK_REQUEST -> emitIntent(ResumeAfterFeedback)
            SPOTIFY_REQUEST -> emitIntent(ResumeAfterSpotify)
        }
    }

    override fun render(state: StoryState) {
        // The spinner is visible only for StoryLoadingState; every other state hides it before its
        // own branch runs.
        findViewById<View>(R.id.spinner).visibility = if (state is StoryLoadingState) View.VISIBLE else View.GONE
        // Further branch notes: ResumeAfterPaywallClosed picks the player or the reader by the
        // player's current visibility, not by the story type. ShowShare opens a plain-text chooser
        // with the series title and SITE_URL + "/story/" + uid. HideNavigationState sets
        // immersive-sticky fullscreen flags. ShowAds and StopNextUpTimer are forwarded straight to
        // the player.
        when (state) {
            is StoryLoadingState, is Ignore -> {}
            is ReaderErrorState -> showMessage(getString(R.string.story_error)) { finish() }
            is ShowInteractiveDialog -> showMessage(getString(R.string.story_interactive)) { emitIntent(GoToDashboard) }
            is ShowMatureDialog -> AlertDialog.Builder(this)
                .setMessage(R.string.story_mature)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { _, _ -> emitIntent(MatureAccepted) }
                .setNegativeButton(R.string.no) { _, _ -> finish() }
                .show()
            is ShowReadStoryState -> {
                // The reader replaces the player. FTUX defaults to true and is written false right
                // after the first readStory call, so only the first text story rendered gets the
                // first-time flag.
                videoPlayer.hide()
                readerView.setIntentListener(this)
                readerView.readStory(
                    resources.displayMetrics.widthPixels, state.story, state.messages, state.styleSheet,
                    state.numberOfMessagesToShow, preferences.getBoolean(FTUX, true), state.startAudio
                )
                preferences.edit().putBoolean(FTUX, false).apply()
            }
            is ShowVideoState -> {
                // The reader is hidden and the player initialised with the state's time and
                // preview position. isPreviousPortrait then decides which gem-button layout
                // VideoPlayer applies.
                readerView.hide()
                videoPlayer.show()
                videoPlayer.initialise(this, state.story, state.time, state.fromPreviewPosition)
                if (state.isPreviousPortrait) videoPlayer.reorganizeViewForPortrait() else videoPlayer.reorganizeViewForLandscape()
            }
            is ShowNextMessage -> readerView.showNextMessage(state.numberOfMessagesToShow)
            is RemoveTypingMessageAtIndex -> readerView.removeTypingMessage(state.index)
            is AutoReadPlaying -> readerView.showAutoReadButton()
            is AutoReadPaused -> readerView.showPausedButton()
            is HideAutoreadButton -> readerView.hideAutoReadButton()
            is AudioDownloadProgress -> readerView.updateProgress(state.progress, state.max)
            is PlayAudio -> readerView.showAudioPlaying()
            is AudioStopped -> readerView.showAudioStopped()
            is ShowTitleViewState -> findViewById<ReaderFrameView>(R.id.readerFrame).showFrame(state.story, state.styleSheet)
            is HideTitleViewState -> findViewById<ReaderFrameView>(R.id.readerFrame).hideFrame()
            is ShowPaywall -> {
                // A timer is shown only when timeLeft is non-null: on the player for stories with
                // video, otherwise on the reader. The paywall opens either way, and its answer
                // comes back through onActivityResult.
                state.timeLeft?.let { if (state.story.isVideoExists) videoPlayer.showTimer(it) else readerView.showTimer(it) }
                startActivityForResult(
                    PaywallActivity.newIntent(this, state.type, state.story.uid, state.story.video?.hasMultipleVideoPaywalls() == true),
                    PAY_WALL_REQUEST_ACTIVITY
                )
            }
            is ShowTimer -> readerView.showTimer(state.timeLeft)
            is HideTimer -> readerView.hideTimer()
            is UnlockAfterSubscribed -> if (state.isVideo) videoPlayer.showStoryUnlocked() else readerView.showStoryUnlocked()
            is ShowStoryUnlocked -> readerView.showStoryUnlocked()
            is ResumeAfterPaywallClosed -> if (videoPlayer.isVisible()) videoPlayer.start() else readerView.goToMessageBeforePaywall()
            is RefreshMessages -> readerView.refreshMessages()
            is ShowAds -> videoPlayer.skipAds()
            is ExitStory -> finish()
            is ShowDashboard -> {
                // HomeActivity is started and this activity finishes, so it does not stay on the
                // back stack.
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
            is ShowRateUs -> startActivityForResult(Intent(this, RatingActivity::class.java), RATE_US_REQUEST)
            is ShowSpotify -> startActivityForResult(Intent(this, PodcastInterstitialActivity::class.java), SPOTIFY_REQUEST)
            is ShowFeedbackInterstitial -> startActivityForResult(
                Intent(this, FeedbackInterstitialActivity::class.java).putExtra(STORY_UID_EXTRA, state.uid), FEEDBACK_REQUEST
            )
            is ShowStoryEnd -> {
                // The next-story prompt goes to the player for video stories and to the reader
                // otherwise. After that, the new-release screen may open on top.
                if (state.isVideo) {
                    videoPlayer.showStoryEnd(state.duration, state.nextStory)
                } else {
                    readerView.showStoryEnd(state.nextStory, true)
                }
                // The new-release promo, once, while the configuration asks for it.
                if (ConfigHelper.shouldShowTTV2ReleaseAlert && !preferences.getBoolean(NEW_RELEASE_SHOWN, false)) {
                    startActivityForResult(Intent(this, NewRelease::class.java), NEW_RELEASE_REQUEST_ACTIVITY)
                }
            }
            is ShowNextStory -> {
                // The next story is a fresh StoryActivity carrying only its uid, navigation
                // context and section. Every other extra takes its onCreate default, for example
                // time 0 and no preview position.
                startActivity(
                    Intent(this, StoryActivity::class.java)
                        .putExtra(STORY_UID_EXTRA, state.story.uid)
                        .putExtra(NAVIGATION_CONTEXT, state.navigationContext)
                        .putExtra("sectionId", state.sectionId)
                )
                finish()
            }
            is ShowShare -> startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.story_share, state.story.seriesTitle, BuildConfig.SITE_URL + "/story/" + state.story.uid)),
                    null
                )
            )
            is ShowEpisodes -> EpisodesBottomSheetFragment().apply {
                // The sheet gets the series id and current uid. CURRENT_SEASON is put only when
                // seasonIndex is non-null, so otherwise the fragment finds it absent.
                arguments = Bundle().apply {
                    putString(STORY_SERIES_IDENTIFIER, state.seriesId)
                    putString(STORY_UID_EXTRA, state.currentUid)
                    state.seasonIndex?.let { putInt(CURRENT_SEASON, it) }
                }
            }.show(supportFragmentManager, "episodes")
            is ShowSeasons -> supportFragmentManager.beginTransaction()
                .add(R.id.storyContainer, SeasonsFragment().apply {
                    // Added over storyContainer with a plain commit and no back-stack entry.
                    arguments = Bundle().apply {
                        putInt(SEASON_COUNT, state.seasonCount)
                        putInt(CURRENT_SEASON, state.seasonIndex)
                    }
                }, "seasons")
                .commit()
            is OrientationState -> requestedOrientation = if (state.orientation == Orientation.LANDSCAPE) {
                // Landscape follows the sensor, so either landscape side is allowed. Portrait is
                // fixed to the upright orientation.
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            is HideNavigationState -> window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            is PauseVideoState -> videoPlayer.pause()
            is StopNextUpTimer -> videoPlayer.stopNextUpTimer()
        }
    }

    /**
     * Non-cancelable dialog with a single OK button, so the only way out runs onOk.
     */
    private fun showMessage(message: String, onOk: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
            .show()
    }
}
