/*
 * Turns the story screen's intents into view states for a reader that shows either a text
 * (chat-message) story or a video story. Each intent goes through intentToViewState's flatMap,
 * which answers with one state or hands off to helpers that load the story and its messages from
 * the repository, charge and check the paywall, pick the end-of-story interstitial and fetch the
 * next story. Auto-read and audio playback run outside that stream: Handler callbacks feed
 * NextAutoReadMessage back in through processIntent, and emitState pushes states from callbacks.
 * Most intents read `story`, so InitializeStory must come first; the pause, stop and destroy
 * intents check that it is initialized before touching it.
 */
package tv.zalbevik.hooked.features.story

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.davidmoten.rx2.RetryWhen
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.solbemex.storystylesheet.StoryStylesheet
import com.solbemex.storystylesheet.StoryStylesheetParser

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import tv.zalbevik.hooked.analytics.Analytics
import tv.zalbevik.hooked.analytics.EventPublisher
import tv.zalbevik.hooked.core.IModel
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.network.Conversation
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.features.chatbot.CHATBOT_NOTIFICATION_TYPE
import tv.zalbevik.hooked.features.chatbot.CHAT_PATH
import tv.zalbevik.hooked.features.notifications.AlarmReceiver
import tv.zalbevik.hooked.features.notifications.NotificationType
import tv.zalbevik.hooked.features.paywall.PaywallManager
import tv.zalbevik.hooked.features.paywall.PaywallType
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.HookedWebService
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Message
import tv.zalbevik.hooked.models.StoryLog

/**
 * The fields below are shared by intent handling, the callbacks posted on the two Handlers (which
 * run on the looper of the thread that builds this object), main-dispatcher coroutines and the
 * audio download on the IO scheduler.
 */
class StoryMVIViewModel(private val repository: StoryRepository,
                        private val stylesheetParser: StoryStylesheetParser,
                        private val paywallManager: PaywallManager,
                        private val analytics: Analytics,
                        private val eventPublisher: EventPublisher,
                        private val context: Context,
                        private val sharedPref: SharedPreferences) : IModel<StoryIntent, StoryState>() {

    /**
     * Set only inside getMessages, so ReaderScrollUp needs a text story's messages to have loaded
     * first or the lateinit access throws.
     */
    private lateinit var stylesheet: StoryStylesheet
    lateinit var story: NewStory
    /**
     * Stays null until getMessages' map runs. OnPaywallSubscribed uses null to spot a text story
     * whose messages never loaded, while processNextMessage and launchAutoRead dereference it with
     * !! and assume a loaded text story.
     */
    private var messages: List<Message>? = null
    /**
     * stopAutoRead and a failed download set this, and each new download clears it. The download
     * loop checks it after every chunk, so stopping auto-read also aborts a download in progress.
     */
    private var isCancelled = false
    private var isFromDiscover: Boolean = false
    var channelDeeplink: String? = null
    var languageDeeplink: String? = null
    private val crashlytics = FirebaseCrashlytics.getInstance()
    /**
     * Carries both the text auto-read chain and the audio polling chain, so a single
     * removeCallbacksAndMessages(null) in stopAutoRead ends either one.
     */
    private val autoReadHandler = Handler()
    /**
     * Counts messages advanced by audio playback; the pre-increment in seekNextMessage fires
     * analytics exactly when it reaches 10.
     */
    private var audioMesssagesPlayedCount = 0
    private var exoPlayer: ExoPlayer? = null
    /**
     * Kept separate from autoReadHandler, so stopAutoRead does not cancel pending typing-message
     * removals.
     */
    private val typingHandler = Handler()
    /**
     * Number of typing-indicator messages taken out of the shown list. It is added to the UI's
     * message number to reach story indexes (UI message 5 with 2 removed gives getSeekTo(7)) and
     * subtracted from messages.size in the end-of-story check.
     */
    private var typingMessagesRemoved = 0
    /**
     * True while the user is in the story. GoToDashboard and ExitVideo clear it so a later
     * ActivityOnPaused does not switch story mode back on.
     */
    private var storyReadMode = true
    var sectionId: String? = null
    lateinit var navigationContext: NavigationContext
    private var isPaused = false
    /**
     * Set only inside startAudio's main-thread coroutine, after polling starts. stopAutoRead
     * clears it unless told to stay in audio mode, and PlayPauseTap reads it to pick audio or text
     * auto-read on resume.
     */
    private var isAudioOn = false

    /**
     * Every intent becomes an inner Observable merged by flatMap, so long-running ones (repository
     * loads, the audio download) keep emitting while later intents are handled. The Crashlytics
     * log keeps a trail of intents for crash reports.
     */
    override fun Observable<StoryIntent>.intentToViewState(): Observable<StoryState> {

        return flatMap {
            crashlytics.log("Story Intent: $it")

            return@flatMap when (it) {
                is InitializeStory -> handleInitialisation(it)
                is MatureAccepted -> {
                    // The mature flag is stored before reloading, so the next initialisation of a
                    // mature story skips the dialog. getMessages runs with defaults, so the start
                    // position comes from preferences.
                    ConfigHelper.setMature(context)
                    getMessages(story)
                }
                is ReaderSingleTap -> {
                    // Cancels pending auto-read callbacks so a queued NextAutoReadMessage does not
                    // advance a second time after this manual tap.
                    stopAutoRead()
                    processNextMessage(it.currentMessageNumber, typingMessagesRemoved)
                }
                is PlayPauseTap -> {
                    if (isPaused) {
                        isPaused = false
                        if (isAudioOn) {
                            // The typing offset maps the UI position back to the story's audio
                            // timeline; for example, UI message 3 with 1 typing message removed
                            // seeks to getSeekTo(4).
                            val seekTo = story.getSeekTo(it.currentMessageNumber + typingMessagesRemoved)
                            startAudio(it.currentMessageNumber, seekTo)
                        } else {
                            // Text auto-read restarts with a 200 ms first delay; later delays come
                            // from each message's timeToRead.
                            launchAutoRead(it.currentMessageNumber, 200)
                        }
                        return@flatMap Observable.just(AutoReadPlaying)

                    } else {
                        isPaused = true
                        // With audio on, quitAudioMode is false, so isAudioOn survives the pause
                        // and the next PlayPauseTap resumes audio instead of text auto-read.
                        stopAutoRead(!isAudioOn) // not quit audio mode if it's on
                        return@flatMap Observable.just(AutoReadPaused)
                    }
                }
                is NextAutoReadMessage -> processNextMessage(it.currentMessageNumber, typingMessagesRemoved, true)
                is ReaderLongPress -> {
                    // Clears any running chain first so two auto-read chains never post callbacks
                    // at the same time.
                    stopAutoRead()
                    launchAutoRead(it.currentMessageNumber, 200)
                    return@flatMap Observable.just(AutoReadPlaying)
                }
                is RemoveTypingMessage -> {
                    // Removal waits `duration` seconds (2.5 becomes 2500 ms). The counter rises
                    // only when the callback runs, so index mapping changes at that moment, not
                    // when the intent arrives.
                    typingHandler.postDelayed({
                        emitState(RemoveTypingMessageAtIndex(it.index))
                        typingMessagesRemoved++
                    }, (it.duration * 1000).toLong())
                    return@flatMap Observable.just(Ignore)
                }
                is AudioClick -> {
                    // Acts as a toggle: with audio on it stops playback, and with audio off it
                    // checks the paywall, then either downloads the file or plays the cached one.
                    if (isAudioOn) {
                        stopAutoRead()
                        return@flatMap Observable.just(AudioStopped)
                    } else {
                        stopAutoRead()
                        if (!paywallManager.canListenToAudioStories(context)) {
                            return@flatMap Observable.just(ShowPaywall(PaywallType.AUDIO, story))
                        }

                        var seekTo = story.getSeekTo(it.currentMessageNumber + typingMessagesRemoved)
                        val audioFilePath = story.getAudioFilePath(context)
                        // The audio is cached at the story's file path. A missing file is
                        // downloaded first; the FileOutputStream is opened here, which creates the
                        // file before any bytes arrive, and throttleLast keeps at most the latest
                        // progress state from each 500 ms window.
                        if (!File(audioFilePath).exists()) {
                            return@flatMap downloadAudio(story, FileOutputStream(audioFilePath), seekTo, it.currentMessageNumber).throttleLast(500, TimeUnit.MILLISECONDS)
                        } else {
                            MiscHelper.debug("AUDIO URL: ${story.getAudioFilePath(context)}")
                            // The state is built before startAudio, which only launches a
                            // coroutine, so PlayAudio is emitted while the player may still be
                            // preparing.
                            val playing = Observable.just(PlayAudio(story, seekTo))
                            startAudio(it.currentMessageNumber, seekTo)
                            return@flatMap playing
                        }
                    }
                }
                is ReaderScrolling -> {
                    stopAutoRead()
                    return@flatMap Observable.just(HideAutoreadButton)
                }
                is ReaderScrollDown -> return@flatMap Observable.just(HideTitleViewState)
                is ReaderScrollUp -> return@flatMap Observable.just(ShowTitleViewState(story, stylesheet))
                is GoToDashboard -> {
                    storyReadMode = false
                    // The sign-in interstitial flag is written once only: no saved email, enough
                    // stories read, and no existing value (true or false) under that key. commit()
                    // writes synchronously before the dashboard state goes out.
                    val canRegister = ConfigHelper.countReadStory >= ConfigHelper.registrationAfter
                    if (!sharedPref.contains("userEmail") && canRegister && !sharedPref.contains("showSignInInterstitial"))
                        sharedPref.edit().putBoolean("showSignInInterstitial", true).commit()
                    return@flatMap Observable.just(ShowDashboard)
                }
                is GoToNextStory -> {
                    // Interstitials are tried in order: rate-us (text stories only), then the
                    // podcast interstitial (text stories only), then the next story.
                    if (!story.isVideoExists && shouldShowRateUs()) {
                        return@flatMap Observable.just(ShowRateUs)
                    } else if (shouldShowSpotify(!story.isVideoExists)) {
                        return@flatMap Observable.just(ShowSpotify)
                    } else
                        return@flatMap Observable.just(ShowNextStory(navigationContext, it.story, true, sectionId))
                }
                is ImageTapToSubscribe -> return@flatMap Observable.just(ShowPaywall(PaywallType.IMAGES, story))
                is OnPaywallSubscribed -> {
                    val isVideo = story.isVideoExists
                    // A text story opened behind the restricted-content paywall loads its messages now.
                    if (!isVideo && messages == null) return@flatMap getMessages(story)
                    // A video story, or a text story whose messages already loaded, just unlocks
                    // in place.
                    return@flatMap Observable.just(UnlockAfterSubscribed(isVideo))
                }
                is OnPaywallClosed -> {
                    // Closing the restricted-content paywall leaves the story, since its content
                    // cannot be shown; other paywalls resume reading.
                    when (it.isRestrictedContent) {
                        true -> return@flatMap Observable.just(ExitStory)
                        false -> return@flatMap Observable.just(ResumeAfterPaywallClosed)
                    }
                }
                is OnGemsSubscribed -> {
                    val isVideo = story.isVideoExists
                    return@flatMap Observable.just(UnlockAfterSubscribed(isVideo))
                }
                is OnGemsClosed -> return@flatMap Observable.just(ResumeAfterPaywallClosed)
                is SkipAds -> {
                    analytics.trackSkipAds(story.uid)
                    return@flatMap Observable.just(ShowPaywall(PaywallType.SKIP_ADS, story))
                }
                is ExitVideo -> {
                    // The exit paywall appears only for a user who is not subscribed, is below the
                    // unlock-channels read count and is refused by paywallManager.canExitVideo;
                    // otherwise the video is left like GoToDashboard, with the same sign-in flag
                    // rule.
                    val isFromChallenge = ConfigHelper.countReadStory >= ConfigHelper.storiesToUnlockChannelsCount
                    if (!ConfigHelper.checkIfUserSubscribed() && !isFromChallenge && !paywallManager.canExitVideo(story, context))
                        return@flatMap Observable.just(ShowPaywall(PaywallType.EXIT, story))
                    else {
                        val canRegister = ConfigHelper.countReadStory >= ConfigHelper.registrationAfter

                        if (!sharedPref.contains("userEmail") && canRegister && !sharedPref.contains("showSignInInterstitial"))
                            sharedPref.edit().putBoolean("showSignInInterstitial", true).commit()

                        storyReadMode = false
                        return@flatMap Observable.just(ShowDashboard)
                    }
                }
                is CreditsReached -> {
                    return@flatMap handleEndOfStory()
                }
                is VideoShowPaywall -> return@flatMap sendTimerPaywallState(it.type)
                is ForwardPaywall -> return@flatMap Observable.just(ShowPaywall(PaywallType.FORWARD, story))
                is ShareClick -> return@flatMap Observable.just(ShowShare(story))
                is ActivityOnPaused -> {
                    // The activity can pause before a story finishes loading, so nothing is saved
                    // until the lateinit story exists.
                    if (this@StoryMVIViewModel::story.isInitialized) {
                        stopAutoRead()
                        it.messageCount?.let { sendPauseEvent(it) }
                        // Story mode is reasserted only while reading, not after the user chose to
                        // leave for the dashboard.
                        if (storyReadMode)
                            ConfigHelper.setStoryMode(context, true)
                        persistState(story.isVideoExists, it.messageCount)
                    }
                    return@flatMap Observable.just(Ignore)
                }
                is ActivityOnStopped -> {
                    if (this@StoryMVIViewModel::story.isInitialized) {
                        // Leaving the screen schedules the timer alarm (only when paywall time
                        // remains) plus the next-day and next-week reminders.
                        setTimerNotification()
                        setNextDayNotification()
                        setNextWeekNotification()

                        // Only a video story needs an explicit pause state; text auto-read was
                        // already stopped in ActivityOnPaused.
                        if (story.isVideoExists) return@flatMap Observable.just(PauseVideoState)
                        else return@flatMap Observable.just(Ignore)
                    } else {
                        return@flatMap Observable.just(Ignore)

                    }
                }
                is ActivityOnDestroy -> {
                    if (this@StoryMVIViewModel::story.isInitialized) {
                        stopAutoRead()
                        // The player is released here and rebuilt lazily by startAudio if audio
                        // plays again.
                        releaseExoPlayer()
                    }
                    return@flatMap Observable.just(Ignore)
                }
                is ActivityOnResume -> Observable.just(Ignore)
                is ResumeStoryEnd -> Observable.just(Ignore)
                is ResumeAfterRateUs -> resumeAfterRateUs()
                is ResumeAfterFeedback -> resumeAfterFeedback()
                is ResumeAfterSpotify -> resumeEndOfStory()
                is OpenEpisodes -> Observable.just(ShowEpisodes(story.uid, story.seriesId, it.seasonIndex))
                is ChangeOrientation -> Observable.just(OrientationState(it.orientation))
                is SeasonClick -> Observable.just(ShowSeasons(it.seasonIndex, it.seasonCount))
                is HideNavigation -> Observable.just(HideNavigationState)
                is SpeedUp -> {
                    analytics.trackSpeedUpFollowed()
                    Observable.just(ShowPaywall(it.type, story))
                }
                is StopNextUp -> Observable.just(StopNextUpTimer)
            }
        }
    }

    /**
     * The PendingIntent is identified by action, component and request code 0; extras do not
     * count. TIMER, NEXTDAY and NEXTWEEK therefore stay separate, while FLAG_CANCEL_CURRENT
     * replaces an earlier alarm of the same action.
     */
    private fun setTimerNotification() {
        // A story without video counts as not being in the speed-up test.
        val isInSpeedUpTest = story.video?.hasMultipleVideoPaywalls() ?: false
        val timeLeft = paywallManager.getTimeLeft(story.isVideoExists, isInSpeedUpTest)
        // timeLeft is added to elapsedRealtime, so it is in milliseconds; zero or negative means
        // nothing to remind about.
        if (timeLeft > 0) {
            Log.d("Notification", "time left on timer,  need to set alarm")
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmIntent = Intent("tv.zalbevik.hooked.TIMER", null, context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            // ELAPSED_REALTIME_WAKEUP counts from boot, includes time asleep and wakes the device
            // when due.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeLeft,
                    pendingIntent)
            analytics.trackNotificationScheduled(NotificationType.TIMER.propertyName)
        }
    }

    private fun setNextDayNotification() {
        Log.d("Notification", "next day")

        // An unfinished story sends its series title; a finished one sends its uid instead, so the
        // receiver gets a different extra in each case.
        val isFinished = StoryLog.isStoryAlreadyCompletedAndNotRestarted(story.uid)
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent("tv.zalbevik.hooked.NEXTDAY", null, context, AlarmReceiver::class.java)
        if (!isFinished)
            alarmIntent.putExtra("StoryTitle", story.seriesTitle)
        else alarmIntent.putExtra("storyUID", story.uid)

        val pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day from now.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000,
                pendingIntent)
        analytics.trackNotificationScheduled(NotificationType.NEXT_DAY.propertyName)

    }

    private fun setNextWeekNotification() {
        Log.d("Notification", "next week")
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent("tv.zalbevik.hooked.NEXTWEEK", null, context, AlarmReceiver::class.java)
        alarmIntent.putExtra("storyUID", story.uid)

        val pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in Int before being added to
        // the Long clock.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 7 * 24 * 60 * 60 * 1000,
                pendingIntent)
        analytics.trackNotificationScheduled(NotificationType.NEXT_WEEK.propertyName)
    }

    /**
     * Only text stories save a position: for a story id "s1" the keys are "s1_currentMessage" and
     * "s1_size", and size is written only above 1. The ftux flag is cleared for both kinds, and
     * apply() writes in the background.
     */
    private fun persistState(isVideoExists: Boolean, messageCount: Int?) {
        val editor = sharedPref.edit()

        if (!isVideoExists) {
            messageCount?.let { editor.putInt(story.id + "_currentMessage", it) }

            messages?.run {
                if (size > 1)
                    editor.putInt(story.id + "_size", size)
            }
        }

        editor.putBoolean("ftux", false)
        editor.apply()
    }

    /**
     * Resets per-story navigation and read mode, then loads the story. uid wins over objectId, and
     * with neither the repository picks a story with no id. The error handler turns any failure
     * into ReaderErrorState, so the outer intent stream keeps running.
     */
    private fun handleInitialisation(intent: InitializeStory): Observable<StoryState> {
        navigationContext = intent.navigationContext
        sectionId = intent.sectionId
        storyReadMode = true
        ConfigHelper.setStoryMode(context, true)

        isFromDiscover = intent.isFromDiscover
        val objectId = intent.objectId
        val uid = intent.uid

        val storiesObserver = when {
                !uid.isNullOrEmpty() -> {
                    Log.d("Notification", "get story by uid")
                    repository.getStoryByUID(uid)
                }

                objectId.isNullOrEmpty() -> repository.getStoryWithoutId()
                else -> repository.getStoryById(objectId)
            }

        return storiesObserver.flatMap {

            // Stored before branching because every later intent reads this field.
            story = it
            repository.setCurrentStoryId(story.id)

            // Branch order matters: an interactive story shows its dialog even when mature, and
            // the mature check runs before the video/text split, so MatureAccepted resumes through
            // getMessages.
            when {
                story.interactive -> Observable.just(ShowInteractiveDialog)
                story.mature && !ConfigHelper.isMature -> Observable.just(ShowMatureDialog)
                story.isVideoExists -> Observable.just(ShowVideoState(story, intent.time, intent.fromPreviewPosition, intent.isPreviousPortrait))
                else -> getMessages(it, intent.withAudio, intent.messageNumber, intent.autoRead)
            }
        }.startWith(StoryLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    MiscHelper.debug("InitializeStory $it")
                    ReaderErrorState
                }
    }

    /**
     * Picks the start message: a completed (not restarted) story uses the given number or 1;
     * otherwise the given number, then the saved "<id>_currentMessage", then 1. For example, with
     * a null number and 12 saved, reading resumes at 12; with 0 saved it starts at 1.
     */
    private fun getMessages(story: NewStory, withAudio: Boolean = false, currentMessageNumber: Int? = null, autoRead: Boolean = false): Observable<StoryState> {
        // A subscriber-only story opens behind the restricted-content paywall, as a video does.
        if (!story.canAccessContent(sharedPref)) return sendTimerPaywallState(PaywallType.RESTRICTED_CONTENT)

        return repository.getMessagesForStory(story)
                .map<StoryState> {
                    // Stored before any later step so processNextMessage and auto-read can index
                    // the list.
                    messages = it

                    Log.d("MVI", "getMessages  $story ${story.genre}")
                    stylesheet = stylesheetParser.getStoryStylesheet(story.style, story.genre?.name)

                    val persistedMessageCount = when {
                        StoryLog.isStoryAlreadyCompletedAndNotRestarted(story.uid) -> {
                            if (currentMessageNumber != null && currentMessageNumber > 0)
                                currentMessageNumber
                            else
                                1
                        }
                        else -> {
                            if (currentMessageNumber != null && currentMessageNumber > 0)
                                currentMessageNumber
                            else {
                                val loaded = sharedPref.getInt(story.id + "_currentMessage", 0) // stored in preferences
                                if (loaded > 0)
                                    loaded
                                else
                                    1
                            }

                        }
                    }

                    // Records the story start here, once messages have loaded, not when the story
                    // object arrived.
                    checkAndSetStoryStarted()

                    val showReadStateViewState = ShowReadStoryState(story, it, stylesheet, persistedMessageCount, withAudio)

                    // With autoRead, a long-press intent is queued from inside map, so it reaches
                    // the stream before this state is emitted; its 200 ms delay gives the reader
                    // time to show the messages.
                    if (autoRead)
                        processIntent(ReaderLongPress(persistedMessageCount))

                    return@map showReadStateViewState
                }
                .startWith(StoryLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    Log.d("MVI", "getMessages error $it")
                    return@onErrorReturn ReaderErrorState
                }
    }

    /**
     * For 10 messages and 2 typing messages removed, current 8 reaches the end (8 >= 10 - 2),
     * while current 5 moves to 6 and reads chargeability from messages[5]. Completion work runs
     * only when eventPublisher.trackStoryCompleted reports true; end-of-story handling runs either
     * way.
     */
    private fun processNextMessage(currentMessageNumber: Int, typingMessagesRemoved: Int, fromAutoRead: Boolean = false): Observable<StoryState> {
        val nextMessageNumber = currentMessageNumber + 1

        Log.d("MVI", "processNextMessage current:$currentMessageNumber")

        // Each advance is reported as an un-pause event carrying the current message number.
        eventPublisher.trackStoryUnPaused(context, story, currentMessageNumber)

        if (nextMessageNumber <= messages!!.size + 1)
            analytics.trackStoryRead(nextMessageNumber, story.uid, isAudioOn)

        return when {
            currentMessageNumber >= messages!!.size - typingMessagesRemoved -> {
               if (eventPublisher.trackStoryCompleted(context, story)) {
                   HookedWebService.notifyCompleted(context, story.id)
                   analytics.trackStoryCompleted(story.uid, isAudioOn)
                   ConfigHelper.incrementCountReadStory(context)
               }
                handleEndOfStory()
            }
            else -> {

                // Audio credits are charged on every advance from chargeableIndex onward, with or
                // without audio playing.
                if (isAudioChargeable(nextMessageNumber))
                    paywallManager.chargeAudioCredit()

                // The 1-based next number maps to index next-1; only numbers from 1 to size-1 are
                // checked, so with 10 messages, message 10 is treated as not chargeable.
                val isChargeable = if (nextMessageNumber >= 1 && nextMessageNumber < messages!!.size)
                    messages!![nextMessageNumber -1].isChargeable
                else
                    false

                // A refusal shows the TIMER paywall instead of the message, so the UI stays on the
                // current one.
                if (chargeAndCheckPaywall(isChargeable))
                    Observable.just(ShowNextMessage(nextMessageNumber, fromAutoRead))
                else
                    sendTimerPaywallState(PaywallType.TIMER)
            }
        }
    }

    private fun sendTimerPaywallState(type: PaywallType): Observable<StoryState> {
        return Observable.just(ShowPaywall(type, story, null))
    }


    private fun checkAndSetStoryStarted() {
        if (eventPublisher.trackStoryStarted(context, story)) {
            analytics.trackStoryStarted(story.uid, isAudioOn)
            HookedWebService.notifyStarted(context, story.id)
        }
    }

    /**
     * A story without audio data falls back to 100; with chargeableIndex 20, messages 20 and later
     * are chargeable.
     */
    private fun isAudioChargeable(numberOfMessagesToShow: Int): Boolean {
        Log.d("AudioCredits", "isChargeable mess:$numberOfMessagesToShow indexes: ${story.audio?.chargeableIndex}")
        return numberOfMessagesToShow >= (story.audio?.chargeableIndex ?: 100)
    }

    /**
     * Marks the story read in the background, then picks the end screen. In the chatbot test a
     * conversation sets the countdown to 15 instead of 5 and skips rate-us; here rate-us applies
     * to video stories only, while GoToNextStory applies it to text stories.
     */
    private fun handleEndOfStory(): Observable<StoryState> {
        markStoryAsRead(story.id)

        if (ABTest.isThisTestScenario("chatbot_hfa", context)) {
            // A failed or empty chatbot response keeps duration 5 and still leads to the end
            // screen.
            return repository.getChatbot(story).map {
                var duration = 5
                if (it.isSuccessful) {
                    it.body()?.let {
                        if (it.conversation != null) {
                            Log.d("MVI", "Chatbot conversation ${it.conversation.id}")
                            broadcastChatbotIntent(it.conversation)
                            duration = 15
                        }
                    }
                }
                duration
            }.flatMap {
                if (it < 15 && shouldShowRateUs() && story.isVideoExists) {
                    Observable.just(ShowRateUs)
                } else {
                    resumeEndOfStory(it)
                }
            }
        } else {

            if (shouldShowRateUs() && story.isVideoExists) {
                return Observable.just(ShowRateUs)
            } else {
                return resumeEndOfStory()
            }
        }
    }

    /**
     * Shown only if not shown before, an InsightTest value exists and fewer than 2 stories have
     * been read.
     */
    private fun shouldShowFeedbackInterstitial(): Boolean {
        val storyFeedbackShown = sharedPref.getBoolean("feedbackShown", false)
        val mvIVersion = sharedPref.getString("InsightTest", null)

        if (!storyFeedbackShown && mvIVersion != null) {
            Log.d("MVI", "shouldShowFeedbackInterstitial ${story.uid} $mvIVersion ${ConfigHelper.countReadStory}")
            return ConfigHelper.countReadStory < 2
        }

        Log.d("MVI", "insight is null")
        return false
    }

    private fun shouldShowRateUs(): Boolean {
        val rateUsShown = sharedPref.getBoolean("rateUsShown", false)
        return !rateUsShown
                && ConfigHelper.countReadStory >= ConfigHelper.showRateUsIntersticialAfter
    }

    /**
     * Limited to English users reading a text story who haven't seen it and have read at least
     * podcastAfter stories.
     */
    private fun shouldShowSpotify(isTextStory: Boolean): Boolean {
        val intersticialShown = sharedPref.getBoolean("PodcastInterstitialShown", false)
        return isEnglishLanguage() && isTextStory && !intersticialShown && ConfigHelper.countReadStory >= ConfigHelper.podcastAfter
    }

    /**
     * Chains interstitials after feedback: rate-us first if due, otherwise straight to the end
     * screen.
     */
    private fun resumeAfterFeedback(): Observable<StoryState> {

        if (shouldShowRateUs())
            return Observable.just(ShowRateUs)
        return resumeEndOfStory()
    }

    /**
     * After rate-us, the podcast interstitial may still come before the end screen.
     */
    private fun resumeAfterRateUs(): Observable<StoryState> {
        if (shouldShowSpotify(!story.isVideoExists))
            return Observable.just(ShowSpotify)
        return resumeEndOfStory()
    }

    /**
     * The next item is the following episode for a non-final episodic story; otherwise the
     * repository picks the next story from the navigation context, section and deeplink filters.
     * nextInMinutes goes unchanged into ShowStoryEnd.
     */
    private fun resumeEndOfStory(nextInMinutes: Int = 5): Observable<StoryState> {
        val nextStoryObservable: Observable<NewStory> = if (story.isEpisodical && !story.isFinalEpisode) {
            repository.getNextEpisode(story)
        } else {
            repository.getNextStory(navigationContext, story, null, channelDeeplink, languageDeeplink, sectionId)
        }

        return nextStoryObservable.map<StoryState> { ShowStoryEnd(it, story.isVideoExists, nextInMinutes) }
                .doAfterNext {
                    if (shouldShowFeedbackInterstitial())
                        emitState(ShowFeedbackInterstitial(story.uid))
                }
                .startWith(StoryLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    Log.d("MVI", "resumeEndOfStory error $it")
                    ReaderErrorState
                }
    }

    private fun broadcastChatbotIntent(conversation: Conversation) {
        Log.d("MVI", "broadcastChatbotIntent : $conversation")

        // Sent through LocalBroadcastManager, so only receivers registered in this app process for
        // "pushIntent" get it.
        val intent = Intent("pushIntent")
        intent.putExtra("characterName", conversation.character.name)
        intent.putExtra("message", conversation.notification.text)
        intent.putExtra("conversationId", conversation.id)
        intent.putExtra("pictureURL", conversation.character.pictureUrl)
        intent.putExtra("open_path", CHAT_PATH.IN_APP)
        intent.putExtra(CHATBOT_NOTIFICATION_TYPE.PARAM_NAME.type, CHATBOT_NOTIFICATION_TYPE.NEW_CONVERSATION)
        intent.putExtra("identityUid", conversation.character.identity.uid)

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.sendBroadcast(intent)
    }

    private fun chargeAndCheckPaywall(isChargeable: Boolean): Boolean {
        // Charging runs before the check so canContinueReading sees the charge for this message.
        paywallManager.chargeTimerPaywall(isChargeable, story.uid, context)
        return paywallManager.canContinueReading(story, context)
    }

    /**
     * Self-rescheduling chain: after timeToRead ms it pushes NextAutoReadMessage, then schedules
     * the next step using the shown message's timeToRead. For example, from current 3 it advances
     * to message 4, then waits messages[3].timeToRead (message 4's own reading time). The chain
     * ends once the next number exceeds the list size or stopAutoRead clears the handler.
     */
    private fun launchAutoRead(currentMessageNumber: Int, timeToRead: Long) {
        Log.d("MVI", "launchAutoRead $timeToRead $currentMessageNumber")

        autoReadHandler.postDelayed({
            processIntent(NextAutoReadMessage(currentMessageNumber))
            val nextMessage = currentMessageNumber + 1
            if (messages!!.isNotEmpty() && messages!!.size >= nextMessage) {
                try {
                    val timeToRead = messages!![currentMessageNumber].timeToRead
                    Log.d("MVI", "autoread next message in $timeToRead")
                    launchAutoRead(nextMessage, timeToRead.toLong())
                } catch (ex: IndexOutOfBoundsException) {
                    Log.d("MVI", "autoread index out of bounds")
                }
            }
        }, timeToRead)
    }

    /**
     * Polls every 300 ms while audio plays. On each tick it rechecks the audio paywall, then lets
     * seekNextMessage advance the text when playback passes the next message's start; the chain
     * ends only through stopAutoRead.
     */
    private fun launchAutoReadForAudio(currentMessageNumber: Int) {
        Log.d("MVI", "launchAutoReadForAudio $currentMessageNumber")

        autoReadHandler.postDelayed({

            if (!paywallManager.canListenToAudioStories(context)) {
                stopAutoRead()
                emitState(ShowPaywall(PaywallType.AUDIO, story))
                return@postDelayed
            }

            // Same offset that PlayPauseTap seeks to for this message number; passing it in
            // playback shows the next message.
            val seekTo = story.getSeekTo(currentMessageNumber + typingMessagesRemoved)
            val nextMessage = seekNextMessage(currentMessageNumber, seekTo)
            launchAutoReadForAudio(nextMessage)

        }, 300)
    }

    /**
     * Does nothing if the audio file is missing. The player is built on first use on the main
     * dispatcher and reused until releaseExoPlayer; message 1 always plays from 0, later messages
     * from seekTo.
     */
    private fun startAudio(numberOfMessagesToShow: Int, seekTo: Long) {
        if (File(story.getAudioFilePath(context)).exists()) {
            GlobalScope.launch(Dispatchers.Main) {
                val uri = Uri.parse(story.getAudioFilePath(context))

                if (exoPlayer == null) {
                    exoPlayer = SimpleExoPlayer.Builder(context).build()
                    val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "hooked"))
                    val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                    exoPlayer!!.prepare(mediaSource)
                }

                exoPlayer?.let {
                    if (numberOfMessagesToShow == 1) {
                        it.seekTo(0)
                    } else {
                        it.seekTo(seekTo)
                    }
                    it.playWhenReady = true
                }
                analytics.trackAudioStoryStarted(story.uid)

                launchAutoReadForAudio(numberOfMessagesToShow)
                // Set only after polling starts, so a stopAutoRead racing with this coroutine can
                // leave audio mode on.
                isAudioOn = true
            }
        }
    }

    /**
     * Returns the message number the next poll should use: one higher after an advance, unchanged
     * otherwise or when no player exists.
     */
    private fun seekNextMessage(messageNumber: Int, startOfNextMessage: Long): Int {
        exoPlayer?.let {
            Log.d("MVI", "seekNext $messageNumber ${it.currentPosition}  $startOfNextMessage")
            if (it.currentPosition >= startOfNextMessage) {
                Log.d("MVI", "seekNext  ShowNextMessage")

                processIntent(NextAutoReadMessage(messageNumber))

                if (++audioMesssagesPlayedCount == 10)
                    analytics.trackAudioStoryPlayed(story.uid)

                return messageNumber + 1
            }
        }
        return messageNumber
    }

    /**
     * Cancels both Handler chains and any download, and pauses the player on the main thread
     * without releasing it. Analytics reports a pause when PlayPauseTap set isPaused before
     * calling, otherwise a stop.
     */
    private fun stopAutoRead(quitAudioMode: Boolean = true) {
        isCancelled = true
        autoReadHandler.removeCallbacksAndMessages(null)

        GlobalScope.launch(Dispatchers.Main) {
            exoPlayer?.playWhenReady = false
        }

        if (isAudioOn) {
            if (isPaused)
                analytics.trackAudioStoryPaused(story.uid)
            else analytics.trackAudioStoryStopped(story.uid)
        }

        if (quitAudioMode) isAudioOn = false

    }

    private fun markStoryAsRead(objectId: String) {
        // Fire-and-forget: the call retries with exponential backoff starting at 1 second, and its
        // result is not observed.
        repository.markStoryAsRead(objectId).retryWhen(RetryWhen.exponentialBackoff(1, TimeUnit.SECONDS).build()).subscribe()
    }

    /**
     * Runs on the IO scheduler, reading 1024-byte chunks through an 8192-byte buffer and emitting
     * progress after each chunk. contentLength is -1 when the server sends no length. The cancel
     * flag is checked after each write, so the current chunk is written before stopping.
     */
    private fun downloadAudio(story: NewStory, output: FileOutputStream, seekTo: Long, currentMessageNumber: Int): Observable<StoryState> {

        return Observable.create<StoryState> { emitter ->

            isCancelled = false

            var input: BufferedInputStream? = null
            try {
                val url = URL(story.audio?.soundFileUrl)
                val connection = url.openConnection()
                // This connection supplies only the length; openStream() then opens a second
                // connection for the body.
                connection.connect()

                // this will be useful so that you can show a typical 0-100% progress bar
                val fileLength = connection.contentLength
                MiscHelper.debug("download fileLenght $fileLength")
                // download the file
                input = BufferedInputStream(url.openStream(), 8192)
                val data = ByteArray(1024)
                var total: Long = 0
                var count = input.read(data)
                while (count != -1) {

                    total += count
                    emitter.onNext(AudioDownloadProgress(total.toFloat(), fileLength.toFloat()))

                    output.write(data, 0, count)

                    if (isCancelled) break

                    count = input.read(data)
                }

                output.flush()
                output.close()
                input.close()

                // On success it starts playback and emits PlayAudio without completing. On cancel
                // it deletes the partial file and completes.
                if (!isCancelled) {
                    startAudio(currentMessageNumber, seekTo)
                    emitter.onNext(PlayAudio(story, seekTo))
                } else {
                    deleteAudioFile()
                    emitter.onComplete()
                    crashlytics.log("DownloadCancelled")
                }
            } catch (ex: Exception) {
                Log.d("MVI", "audio download error: $ex")
                runCatching { input?.close() }
                runCatching { output.close() }
                isCancelled = true
                crashlytics.log("Download Error")
                deleteAudioFile()
                emitter.tryOnError(ex)
            }
        }.subscribeOn(Schedulers.io())
    }

    private fun sendPauseEvent(messagesCount: Int) {
        eventPublisher.trackStoryPaused(context, story, messagesCount)
    }

    /**
     * Called after a cancelled or failed download so a partial file isn't later taken as a cached
     * download by AudioClick or startAudio.
     */
    private fun deleteAudioFile() {
        val file = File(story.getAudioFilePath(context))
        if (file.exists()) {
            file.delete()
            Log.d("MVI", "Audio file deleted")
        }
    }

    /**
     * Also nulls the field so startAudio builds a fresh player next time.
     */
    private fun releaseExoPlayer() {
        if (exoPlayer != null) {
            exoPlayer!!.release()
        }
        exoPlayer = null
        Log.d("MVI", "exo player release")
    }

    private fun isEnglishLanguage(): Boolean {
        // A missing "language" preference counts as English.
        return sharedPref.getString("language", "en") == "en"
    }
}
