/*
 * Drives the story reader. It loads a story and reveals its chat-style messages one at a time into
 * a ListView: on a tap, on a timed auto-play loop, or in step with a downloaded audio track.
 * Unsubscribed readers who pass the middle of a story are stopped at a paywall. On pause, it saves
 * the reading position and the text of upcoming messages to the "hooked" SharedPreferences and
 * schedules a repeating notification broadcast, and onResume cancels that alarm. Most reading
 * state lives in static fields of StoryHelper, ConfigHelper and UiHelper, so StoryHelper.messages
 * and StoryHelper.currentStory must be filled before readStory runs. In-app billing is set up in
 * onCreate, and paywall, timer, episodes, comments and mature-content screens report back through
 * onActivityResult.
 */
package tv.zalbevik.hooked.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import tv.zalbevik.hooked.BuildConfig;
import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.adapters.MessageAdapter;
import tv.zalbevik.hooked.helpers.AmplitudeHelper;
import tv.zalbevik.hooked.helpers.AppsflyerHelper;
import tv.zalbevik.hooked.helpers.ConfigHelper;
import tv.zalbevik.hooked.helpers.FacebookHelper;
import tv.zalbevik.hooked.helpers.FirebaseHelper;
import tv.zalbevik.hooked.helpers.HookedStoryAnalytics;
import tv.zalbevik.hooked.helpers.HookedWebService;
import tv.zalbevik.hooked.helpers.MiscHelper;
import tv.zalbevik.hooked.helpers.ParseHelper;
import tv.zalbevik.hooked.helpers.SocialHelper;
import tv.zalbevik.hooked.helpers.StoryHelper;
import tv.zalbevik.hooked.helpers.UiHelper;
import tv.zalbevik.hooked.helpers.UserHelper;
import tv.zalbevik.hooked.features.abtests.ABTest;
import tv.zalbevik.hooked.models.Message;
import tv.zalbevik.hooked.models.Story;
import tv.zalbevik.hooked.models.StoryLog;
import tv.zalbevik.hooked.models.Subscription;
import tv.zalbevik.hooked.util.IabHelper;
import tv.zalbevik.hooked.util.IabResult;
import tv.zalbevik.hooked.util.Inventory;
import tv.zalbevik.hooked.util.NumberAbbreviation;
import tv.zalbevik.hooked.util.Purchase;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "tv.zalbevik.hooked";
    /**
     * Posts the delayed steps of nextMessageFunc: replacing a typing placeholder after 2000 ms, or
     * re-enabling the next button after 500 ms. disableAutoPlay does not clear this handler, so
     * those steps still run after auto-play stops.
     */
    private Handler typingHandler = new Handler();
    /**
     * Carries the self-reposting runnables of autoPlayTextOnly and startPlayAudio. disableAutoPlay
     * removes every callback on it, and that is what ends either loop.
     */
    private Handler autoPlayHandler = new Handler();
    /**
     * True while a timed or audio-driven loop is meant to run; each loop checks it before
     * reposting itself.
     */
    private boolean autoPlay = false;
    /**
     * True while audio mode is selected. A paused audio session keeps it true so the next tap can
     * restart playback.
     */
    private boolean audioPlay = false;
    /**
     * Set only by nextMessage when the user stops audio auto-play. While it is set,
     * disableAutoPlay keeps the audio mode on and shows the pause image on the next button.
     */
    private boolean isPaused = false;
    /**
     * Cleared only by returnToDashboard. While false, onPause neither saves storiesIndex nor
     * schedules the notification alarm.
     */
    private boolean storyReadMode = true;
    /**
     * Assigned in audioPlayClick just before a download starts; DownloadAudio.onProgressUpdate
     * reads it.
     */
    public CircularProgressBar audioDownloadPBar;
    MediaPlayer mediaPlayer;
    /**
     * The running download, or null when there is none. startPlayAudio clears it, and
     * disableAutoPlay cancels it while its status is RUNNING.
     */
    DownloadAudio downloadAudio = null;
    /**
     * The messages currently on screen. listMessagesAdapter wraps this list, and its getCount() is
     * used throughout as the index of the next message to take from StoryHelper.messages.
     */
    public ArrayList<Message> itemArray;
    public MessageAdapter listMessagesAdapter;
    private ListView listMessages;
    /**
     * Counts messages advanced by the audio loop. It is only ever incremented, so the event at
     * exactly 10 fires at most once per activity instance.
     */
    int audioPlayMessageCount = 0;
    /**
     * Set in onCreate and cleared in onResume. This lets onResume tell a fresh start, which skips
     * setCountMessageShowed, from a return to an activity that already exists.
     */
    static boolean onCreated = false;

    /**
     * Long-pressing the next button clears any pause and starts text-only auto-play. Returning
     * true consumes the press, so no click follows it.
     */
    private View.OnLongClickListener longClickListenerNextMessageButton = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            MiscHelper.debug("long pressed");
            isPaused = false;
            autoPlayTextOnly();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * Analytics
         */
        FirebaseHelper.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        AmplitudeHelper.initialize(this);
        // Set before init so that the first onResume after this creation does not call
        // setCountMessageShowed.
        onCreated = true;
        // Builds the layout and starts loading the story before billing setup begins.
        init();

        /**
         * Initialize Google Play Helper
         */
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup finishes asynchronously. The listener may run after onDestroy, which is why it
        // checks mHelper for null first.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (mHelper == null) return;

                if (!result.isSuccess()) {
                    MiscHelper.debug("In-app Billing setup failed: " + result);
                } else {
                    MiscHelper.debug("In-app Billing is set up OK");
                    // The inventory query runs only when ConfigHelper asks for a check.
                    // checkSubscriptionListener then confirms the stored subscription or revokes
                    // it.
                    if (ConfigHelper.isNeedCheckSubscription()) {
                        try {
                            mHelper.queryInventoryAsync(checkSubscriptionListener);
                        } catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
                            MiscHelper.debug("Async in progress exception");
                        }

                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreated is false here only when the activity resumes without a new onCreate, so the
        // shown-message count is bumped only on those returns.
        if (!onCreated) {
            ConfigHelper.setCountMessageShowed(MainActivity.this);
        }
        // Cleared so that every later resume of this instance counts as a return.
        onCreated = false;

        /**
         * Cancel Timer repeat on resume app
         */
        MiscHelper.cancelAlarmManager(MainActivity.this);

        /**
         * We cancel Story intend mode ( mode when we show story from notify )
         */
        ConfigHelper.setStoryMode(MainActivity.this, false);

        /**
         * Remove reload trigger
         */
        if (StoryHelper.storyReload) {
            // Consumes the one-shot reload flag, so it has no effect after this resume.
            StoryHelper.storyReload = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any auto-play first, and with rise true also stops the audio player. Only then is
        // the position saved, so no loop advances after it is recorded.
        Button nextMessageBtn = (Button) findViewById(R.id.nextMessageButton);
        disableAutoPlay(nextMessageBtn);
        // Uses the same "hooked" preferences file that init and preloadMessages read, obtained
        // through UiHelper.configActivity.
        SharedPreferences configStore = UiHelper.configActivity.getSharedPreferences("hooked", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configStore.edit();
        if (listMessagesAdapter != null) {
            // The saved position is the number of messages shown. For example, with 12 shown,
            // "<storyId>_currentMessage" becomes 12 and preloadMessages later restores from it.
            int position = listMessagesAdapter.getCount();
            editor.putInt(StoryHelper.storyId + "_currentMessage", position);

            /**
             * Analytics
             */
            RelativeLayout storyCover = (RelativeLayout) UiHelper.activity.findViewById(R.id.storyCover);
            // A pause is logged only when the story cover is gone or hidden, meaning reading has
            // begun. The index is the last shown message, floored at 0: 12 shown logs "11", and 0
            // shown logs "0".
            if (storyCover == null || storyCover.getVisibility() == View.GONE || storyCover.getVisibility() == View.INVISIBLE) {
                int index = position - 1;
                if (index < 0) {
                    index = 0;
                }
                HookedStoryAnalytics.logStoryPaused(this, StoryHelper.currentStory, String.valueOf(index));
            }

            // The story list position is kept only while reading; leaving through
            // returnToDashboard skips it.
            if (storyReadMode) {
                editor.putInt("storiesIndex", StoryHelper.storiesIndex);
            }

            /**
             * Mark message for notification
             */
            if (storyReadMode && StoryHelper.messages != null && StoryHelper.messages.size() > 0 && position > 0 && position <= StoryHelper.messages.size()) {

                // Reached only in read mode, with messages loaded and 1 ≤ position ≤
                // messages.size(). Each entry is "<order>:::<text>" because a Set keeps no order;
                // the prefix carries it, and it also keeps equal texts from collapsing.
                Set<String> messagesForNotification = new HashSet<String>();
                int counter = 0;

                /**
                 * Unsubscribed users past half of the story get the paywall message once the paywall timer runs out
                 */
                Long timeOut = 7200000L;
                // For an unsubscribed reader past halfway, the alarm interval becomes the time
                // left on the paywall timer, and the single entry is the paywall text. For
                // example, a 60-minute timer shown 20 minutes ago gives 3,600,000 − 1,200,000 =
                // 2,400,000 ms. Otherwise the default 7,200,000 ms (two hours) applies.
                if (!ConfigHelper.checkIfUserSubscribed() && ConfigHelper.checkIfUserReadMoreThanHalfStory(StoryHelper.messages.size())) {
                    timeOut = ConfigHelper.timerCurrentDuration * 60L * 1000L - (System.currentTimeMillis() - ConfigHelper.lastTimerViewShowed);
                    messagesForNotification.add("0:::" + UiHelper.activity.getString(R.string.notifycations_paywall));
                } else {

                    // Starts at index position, the first unshown message, and collects at most
                    // five. Messages with a negative isTyping or with an image are skipped. A
                    // person name is prefixed as "Name: ", and counter numbers the kept entries 0
                    // to 4.
                    for (int i = position; i < StoryHelper.messages.size(); i++) {

                        if (StoryHelper.messages.get(i).getIsTyping() >= 0) {
                            if (StoryHelper.messages.get(i).getImage() == null) {
                                String personName = "";
                                if (StoryHelper.messages.get(i).getPerson() != null) {
                                    personName = StoryHelper.messages.get(i).getPerson() + ": ";
                                }
                                messagesForNotification.add(counter + ":::" + personName + StoryHelper.messages.get(i).getText());
                                counter++;
                                if (counter == 5) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // An empty set is stored as null, which removes the "messages" key instead of
                // leaving an older set behind.
                if (messagesForNotification.size() > 0) {
                    editor.putStringSet("messages", messagesForNotification);
                } else {
                    editor.putStringSet("messages", null);
                }

                /**
                 * Set Timer for notification
                 */
                editor.putBoolean("storyMode", true);
                // The alarm broadcasts an intent with the action
                // "android.media.action.DISPLAY_NOTIFICATION".
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
                intent.addCategory("android.intent.category.DEFAULT");
                // The fixed request code 100 with FLAG_UPDATE_CURRENT gives the same PendingIntent
                // on every pause, so a new setRepeating replaces the earlier schedule instead of
                // adding to it.
                PendingIntent broadcast = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                /**
                 * Shorter interval in debug builds
                 */
                if (BuildConfig.BUILD_TYPE.equals("debug")) {
                    // Debug builds fire after 10 s and repeat every 10 s, whatever the interval
                    // chosen above.
                    timeOut = (long) 1000 * 10;
                }

                // The first broadcast comes timeOut ms from now on the elapsed-since-boot clock,
                // waking the device, and then repeats at the same interval.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeOut, timeOut, broadcast);
            }



            // apply() writes asynchronously and commits every put above. When the adapter is null,
            // nothing is saved at all.
            editor.apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Also runs again from tryAgain after a load error, rebuilding the whole view.
     */
    public void init() {
        setContentView(R.layout.activity_main);
        // Keeps the screen on while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /** Get extra data from intent */
        String storyId = getIntent().getStringExtra("storyId");
        // Defaults to 0 when absent. It is overwritten from saved preferences when no storyId
        // extra was passed.
        StoryHelper.storiesIndex = getIntent().getIntExtra("storiesIndex", 0);

        /** Init activity object */
        UiHelper.init(this);

        // With a storyId extra, that story becomes current. Without one, StoryHelper.storyId keeps
        // its previous value and only storiesIndex is restored from preferences.
        if (storyId != null) {
            StoryHelper.storyId = storyId;
        } else {
            if (UiHelper.configActivity != null) {
                SharedPreferences configStore = UiHelper.configActivity.getSharedPreferences("hooked", Context.MODE_PRIVATE);
                StoryHelper.storiesIndex = configStore.getInt("storiesIndex", 0);
            }
        }
        /** Hide error view */
        UiHelper.hideErrorLayout();
        /** Show spinner loader */
        UiHelper.showSpinner();
        /** Load story by id */
        StoryHelper.load();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only notifies the adapter when the message area is visible, so the list redraws for the
        // new configuration without a reload.
        super.onConfigurationChanged(newConfig);
        LinearLayout storyMessagesLayout = (LinearLayout) findViewById(R.id.storyMessages);
        if (storyMessagesLayout.getVisibility() == View.VISIBLE) {
            if (listMessagesAdapter != null) {
                listMessagesAdapter.notifyDataSetChanged();
            }
        }
    }

    public void tryAgain(View view) {
        // Retries by running the whole load sequence again.
        init();
    }

    public void readStory(View view) {
        try {
            // The audio toggle appears only for stories with an audio URL. A missing current story
            // throws NullPointerException, which is caught so reading can continue.
            if ( StoryHelper.currentStory.getAudioSoundFileUrl() != null ) {
                Button audioToggle = (Button) findViewById( R.id.audioToggle );
                audioToggle.setVisibility( View.VISIBLE );
            }

        } catch (NullPointerException e) { }

        /**
         * Check if story is interactive or mature
         */
        try {
            // Interactive stories only show an alert and do not open. Mature stories open
            // MatureActivity under request 920 unless the user has already accepted;
            // onActivityResult then taps the story image again on result 921.
            if (StoryHelper.currentStory.getInteractive() == 1) {
                UiHelper.showAlertDialog(getString(R.string.interactive_stub),this);
                return;
            }
            if (StoryHelper.currentStory.getMature() == 1 && !ConfigHelper.isMature) {
                Intent matureActivityIntent = new Intent(this, MatureActivity.class);
                startActivityForResult(matureActivityIntent,920);
                return;
            }
        } catch (NullPointerException e) {
            MiscHelper.debug("getMature: " + e.getMessage());
        }

        // Every read starts a fresh list and adapter, so messages from a previous read are
        // dropped.
        itemArray = new ArrayList<Message>();
        listMessagesAdapter = new MessageAdapter(this, itemArray);
        RelativeLayout storyCover = (RelativeLayout) findViewById(R.id.storyCover);
        LinearLayout storyMessages = (LinearLayout) findViewById(R.id.storyMessages);
        RelativeLayout mainActionBar = (RelativeLayout) findViewById(R.id.mainActionBar);
        mainActionBar.setVisibility(View.INVISIBLE);
        storyCover.setVisibility(View.GONE);
        listMessages = (ListView) findViewById(R.id.listMessages);
        listMessages.setAdapter(listMessagesAdapter);
        // Only ACTION_DOWN is consumed, and it brings back the action bar; other touch events pass
        // through to the list.
        listMessages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    UiHelper.showMainActionBar();
                    return true;
                } else return false;
            }
        });
        // Any scroll-state change while auto-play runs stops it. isPaused is cleared first, so the
        // next tap advances one message instead of resuming.
        listMessages.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged( AbsListView absListView, int i ) {
                if ( autoPlay ) {
                    isPaused = false;
                    Button nextMessageBtn = (Button) findViewById( R.id.nextMessageButton );
                    disableAutoPlay( nextMessageBtn );
                }
            }

            @Override
            public void onScroll( AbsListView absListView, int i, int i1, int i2 ) {}
        } );
        storyMessages.setVisibility(View.VISIBLE);
        final Button butNextMessage = (Button) findViewById(R.id.nextMessageButton);

       // Resets the button to its plain "next" state and stops leftover playback before saved
       // messages are restored.
       disableAutoPlay(butNextMessage);
       butNextMessage.setOnLongClickListener(longClickListenerNextMessageButton);

        // Restores saved messages first; the simulated click that follows then shows the next one.
        preloadMessages();

        // start reading automatically
        butNextMessage.performClick();

        // Fetches the next story in the background while unshown messages remain.
        if (StoryHelper.messages.size() > listMessagesAdapter.getCount()) {
            StoryHelper.getNextStoryInBackground(false);
        }
    }

    public void readStoryWithAudio(View view) {
        // isPaused is cleared so that the disableAutoPlay inside readStory resets audioPlay to
        // false. audioPlayClick then switches audio on rather than off.
        isPaused = false;
        readStory( view );
        audioPlayClick( view );
    }

    /**
     * Starts the timed loop unless one is already running. The first delay is the last shown
     * message's time-to-read, or 1000 ms when nothing is shown. Each tick shows one message and
     * reposts itself.
     */
    public void autoPlayTextOnly() {
        if (!autoPlay) {
            //disable audio layer
            RelativeLayout audioStoriesLayout = (RelativeLayout) findViewById(R.id.audioStoriesLayout);
            audioStoriesLayout.setVisibility(View.GONE);
            Button nextMessageBtn = (Button) findViewById(R.id.nextMessageButton);
            nextMessageBtn.setBackgroundResource(R.drawable.autoplay);
            nextMessageBtn.setText("");
            autoPlay = true;
            int initDelay = 1000;
            if (itemArray.size() > 0) {
                initDelay = itemArray.get(itemArray.size() - 1).getTimeToRead();
            }
            autoPlayHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The loop ends by not reposting once autoPlay is
                                                // cleared or audio mode takes over.
                                                if (autoPlay && !audioPlay) {
                                                    /**
                                                     * Stop quietly when the activity has already been stopped
                                                     */
                                                    try {
                                                        MiscHelper.debug("autoplay fired....");
                                                        // Passing false keeps the next button enabled during
                                                        // auto-play.
                                                        nextMessageFunc(false);
                                                        int timeToReadMessage = 1000;
                                                        // Uses the time-to-read of the message just shown;
                                                        // with 3 on screen, that is messages.get(2). If
                                                        // messages hold fewer than are shown, 1000 ms is
                                                        // used; if the index is invalid, 4000 ms.
                                                        if (StoryHelper.messages.size() > 0 && StoryHelper.messages.size() >= itemArray.size()) {
                                                            try {
                                                                // fall back to a fixed delay when the index is out of range
                                                                timeToReadMessage = StoryHelper.messages.get(itemArray.size() - 1).getTimeToRead();
                                                            } catch (IndexOutOfBoundsException e) {
                                                                timeToReadMessage = 4000;
                                                            }
                                                        }
                                                        // run recursive
                                                        autoPlayHandler.postDelayed(this, timeToReadMessage);
                                                    } catch (IllegalStateException e) {
                                                        // Only logged; because nothing is reposted, the loop
                                                        // stops here.
                                                        MiscHelper.debug("app has stop");
                                                    }
                                                }
                                            }
                                        }
                    ,initDelay);
        }
    }
    
    public void audioPlayClick(View view) {

        // In the "AudioStoriesBehindPaywall" test scenario, unsubscribed users get the paywall
        // (without timer) instead of audio.
        if (ABTest.isThisTestScenario("AudioStoriesBehindPaywall") && !ConfigHelper.checkIfUserSubscribed()) {
            showPayWall(false);
            return;
        }

        isPaused = false;
        Button audioToggle = (Button) findViewById( R.id.audioToggle );
        Button nextMessageBtn = (Button) findViewById( R.id.nextMessageButton );

        // Turning audio on: disableAutoPlay runs while audioPlay is still false, so it stops text
        // auto-play without any audio teardown. The toggle then shows ON.
        if (!audioPlay) {
            disableAutoPlay(nextMessageBtn);
            audioPlay = true;
            audioToggle.setBackgroundResource(R.drawable.audio_toggle_on);
            Drawable imgOn = getResources().getDrawable(R.drawable.reader_sound_on_mid);
            audioToggle.setText("ON");
            audioToggle.setTextColor(getResources().getColor(R.color.white));
            audioToggle.setCompoundDrawablesWithIntrinsicBounds(imgOn, null, null, null);

            // check to see if we need to download file
            File audioFile = new File(StoryHelper.currentStory.getAudioFilePath(this));
            // A missing local file shows the download overlay with its progress reset to 0 and
            // starts DownloadAudio. Its onPostExecute calls startPlayAudio. An existing file plays
            // at once.
            if(!audioFile.exists()) {
                //enable audio layer
                RelativeLayout audioStoriesLayout = (RelativeLayout) findViewById( R.id.audioStoriesLayout );
                audioStoriesLayout.setVisibility( View.VISIBLE );
                audioDownloadPBar = (CircularProgressBar)findViewById(R.id.audioDownloadPBar);
                audioDownloadPBar.setProgressWithAnimation(0, 0L);
                downloadAudio = new DownloadAudio();
                downloadAudio.execute(StoryHelper.currentStory.getAudioSoundFileUrl());
            } else {
                MiscHelper.debug("AUDIO URL: " + StoryHelper.currentStory.getAudioFilePath(this));
                startPlayAudio();
            }
        } else {
            // Turning audio off: with audioPlay true and isPaused just cleared, disableAutoPlay
            // stops the player, sets audioPlay false and shows OFF.
            disableAutoPlay(nextMessageBtn);

            AmplitudeHelper.trackAudioStoryStopped(StoryHelper.currentStory.getUid());
        }
    }

    public void startPlayAudio() {

        // Does nothing unless audio mode is still on. A download that completes after the user
        // switched audio off therefore starts no playback.
        if (audioPlay && StoryHelper.currentStory.getAudioSoundFileUrl() != null ) {
            // Cleared so that a later disableAutoPlay does not treat the finished download as one
            // to cancel.
            downloadAudio = null;
            File audioFile = new File(StoryHelper.currentStory.getAudioFilePath(this));
            // If the file is gone, for example deleted after a cancelled download, audio mode is
            // switched off.
            if (audioFile.exists()) {
                try {
                    Uri myUri = Uri.parse(StoryHelper.currentStory.getAudioFilePath(this));
                    // Releases any earlier player before creating a new one, so at most one is
                    // held.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(getApplicationContext(), myUri);
                    mediaPlayer.prepare();
                    // check if message count equal to one where audio need to start
                    if (listMessagesAdapter.getCount() == 1) {
                        mediaPlayer.seekTo(0);
                    } else {
                        mediaPlayer.seekTo(StoryHelper.currentStory.getSeekTo(listMessagesAdapter.getCount()));
                    }
                    mediaPlayer.start();

                    //disable audio layer
                    RelativeLayout audioStoriesLayout = (RelativeLayout) findViewById(R.id.audioStoriesLayout);
                    audioStoriesLayout.setVisibility(View.GONE);

                    Button nextMessageBtn = (Button) findViewById(R.id.nextMessageButton);
                    nextMessageBtn.setBackgroundResource(R.drawable.autoplay);
                    nextMessageBtn.setText("");
                    autoPlay = true;
                    // Polls every 10 ms. Whenever the player position reaches getSeekTo(count),
                    // one message is shown, and the next poll compares against the offset for the
                    // new count.
                    autoPlayHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (autoPlay) {
                                                            /**
                                                             * Stop quietly when the activity has already been stopped
                                                             */
                                                            try {
                                                                // getCurrentPosition throws IllegalStateException
                                                                // once the player has been released; the catch below
                                                                // then ends the loop.
                                                                if (mediaPlayer.getCurrentPosition() >= StoryHelper.currentStory.getSeekTo(listMessagesAdapter.getCount())) {
                                                                    nextMessageFunc(false);
                                                                    audioPlayMessageCount++;
                                                                    // Tracked once, at the tenth message advanced by
                                                                    // audio.
                                                                    if (audioPlayMessageCount == 10) {
                                                                        AmplitudeHelper.trackAudioStoryPlayed(StoryHelper.currentStory.getUid());
                                                                    }
                                                                }
                                                                // run recursive
                                                                autoPlayHandler.postDelayed(this, 10);
                                                            } catch (IllegalStateException e) {
                                                                MiscHelper.debug("app has stop");
                                                            }
                                                        }
                                                    }
                                                }
                                ,10);
                } catch (Exception e) {
                    // Any failure while preparing or starting playback leaves audio mode off.
                    MiscHelper.debug("startPlayAudio failed: " + e.getMessage());
                    audioPlay = false;
                }
            } else {
                audioPlay = false;
            }

        }

    }

    public void showMainActionBar(View view) {
        Button nextMessageButton = (Button) findViewById(R.id.nextMessageButton);
        // The action bar is shown only while the next button is visible.
        if (nextMessageButton.getVisibility() == View.VISIBLE) {
            UiHelper.showMainActionBar();
        }
    }

    public boolean showSignIn() {
        // Returns true after opening sign-in when registration is incomplete. Callers continue
        // with their action only when it returns false.
        if(!UserHelper.isUserRegisterComplete()) {
            Intent signInActivityIntent = new Intent(this, SignInActivity.class);
            startActivity(signInActivityIntent);
            return true;
        }
        return false;
    }

    public void socialLoveClick(View view) {
        if(!showSignIn()) {

            AmplitudeHelper.trackLoginInitiated("Love");

            Story currentStory =  Story.getCurrentStory();
            Button loveButton = (Button) findViewById(R.id.buttonLove);
            // Toggles love and updates the button straight away, before SocialHelper runs. A loved
            // story with a count of 10 shows 9; a loved story with a count of 0 keeps its old
            // text. An unloved story with a count of 10 shows 11.
            if (currentStory.getIsLoved() != null && currentStory.getIsLoved() == 1 ) {

                if ( currentStory.getLoveCount() > 0) {
                    loveButton.setText( NumberAbbreviation.format( StoryHelper.currentStory.getLoveCount() - 1 ) );
                }

                loveButton.setBackgroundResource(R.drawable.love_button_border);
                loveButton.setTextColor(ContextCompat.getColor(UiHelper.activity, R.color.lightGraySocial));

                SocialHelper.unLoveStory(currentStory);
            } else {

                loveButton.setText( NumberAbbreviation.format( currentStory.getLoveCount() + 1 ) );
                loveButton.setBackgroundResource(R.drawable.love_button_red);
                loveButton.setTextColor(ContextCompat.getColor(UiHelper.activity, R.color.white));

                SocialHelper.loveStory(currentStory);
            }
            
            MiscHelper.debug("Social love click");
        }
    }

    public void socialCommentClick(View view) {
        if(!showSignIn()) {

            AmplitudeHelper.trackLoginInitiated("Comments");

            Intent intent = new Intent(this, StoryCommentsActivity.class);
            intent.putExtra("storyId", StoryHelper.currentStory.getObjectId());
            // Request 800. onActivityResult reloads the current story's social info whenever this
            // screen returns, whatever the result code.
            startActivityForResult(intent, 800);
        }
    }

    public void socialShareClick(View view) {
        // The spinner stays up until Branch calls back and is hidden on both paths.
        UiHelper.showSpinner();
        // The share link is keyed "story_id/<uid>" and carries the same uid as custom metadata.
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("story_id/" + StoryHelper.currentStory.getUid() )
                .setTitle(StoryHelper.currentStory.getTitle())
                .setContentDescription(StoryHelper.currentStory.getDescription())
                .setContentImageUrl(StoryHelper.currentStory.getUrl())
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata().addCustomMetadata("story_id",StoryHelper.currentStory.getUid()));
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("facebook")
                .setFeature("sharing");

        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String branchUrl, BranchError branchError) {
                if (branchError == null) {

                    MiscHelper.debug("DEEP LINK: " + branchUrl);

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");

                    // The short URL is placed inside the formatted share body; the chooser then
                    // lets the user pick an app.
                    String shareBody = getString(R.string.sharing_initial_body_format,branchUrl);

                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.sharing_subject));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                    UiHelper.hideSpinner();

                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                } else {
                    UiHelper.hideSpinner();
                    UiHelper.showAlertDialog(branchError.getMessage(), MainActivity.this);
                }
            }
        });
    }

    public void returnToDashboard(View view) {
        // Cleared before finish so that the onPause that follows skips storiesIndex and the
        // notification alarm.
        storyReadMode = false;
        // Opens the dashboard only when it is not already created; this activity finishes either
        // way.
        if (!DashboardActivity.isCreated) {
            Intent dashboardActivityIntent = new Intent(this, DashboardActivity.class);
            startActivity(dashboardActivityIntent);
        }
        finish();
        UiHelper.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void goToPayWall(View view) {
        // Jumps to the middle of the story, where the paywall check trips.
        debugPreloadMessage("paywall");
    }

    public void goToStoryEnd(View view) {
        // Jumps to the story's last message.
        debugPreloadMessage("end");

    }

    public void debugPreloadMessage(String type) {
        // Auto-play is always stopped, but jumping happens only in debug builds.
        isPaused = false;
        Button nextMessageBtn = (Button) findViewById(R.id.nextMessageButton);
        disableAutoPlay(nextMessageBtn);
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            int startFrom = 0;
            // For "paywall" with 40 messages, the start is 20 and 20 is added to the read count,
            // so the halfway paywall check passes. For "end", the start is 39 and the read count
            // is reset. Any other type saves position 0.
            switch (type) {
                case "paywall":
                    startFrom = (StoryHelper.messages.size() / 2);
                    ConfigHelper.incrementCountReadMessagesByValue(startFrom);
                    break;
                case "end":
                    startFrom = StoryHelper.messages.size() - 1;
                    ConfigHelper.resetCountReadMessages();
                    break;
            }
            SharedPreferences configStore = UiHelper.configActivity.getSharedPreferences("hooked", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = configStore.edit();
            // Writes the same key that preloadMessages reads, then simulates a tap on the story
            // image view.
            editor.putInt(StoryHelper.storyId + "_currentMessage", startFrom);
            editor.apply();
            ImageView storyImageFake = (ImageView) UiHelper.activity.findViewById(R.id.storyImage);
            storyImageFake.performClick();
        }
    }

    public void nextMessage(View view) {
        // The next button's click. A running loop is stopped, and audio is marked paused. A paused
        // session resumes in the mode it was in. Otherwise one message is shown and the button is
        // disabled until the delay in nextMessageFunc ends.
        if(autoPlay) {
            if ( audioPlay ) {
                isPaused = true;
                AmplitudeHelper.trackAudioStoryPaused( StoryHelper.currentStory.getUid() );
            }
            Button butNextMessage = (Button) findViewById(R.id.nextMessageButton);
            disableAutoPlay(butNextMessage);
        } else {

            if ( isPaused ) {
                isPaused = false;
                if ( audioPlay ) {
                    // audioPlay is reset first because audioPlayClick toggles. Starting from
                    // false, it turns audio back on and startPlayAudio seeks to the shown message.
                    audioPlay = false;
                    audioPlayClick(view);
                } else {
                    autoPlayTextOnly();
                }
            } else {
                nextMessageFunc(true);
            }
        }
    }

    public void disableAutoPlay(Button button) {
        // The one-argument form also stops a playing media player.
        disableAutoPlay(button, true);
    }

    /**
     *  rise - whether a playing media player is stopped as well
     */
    public void disableAutoPlay(Button button, boolean rise) {
        if (autoPlayHandler != null) {
            // Removing every callback ends both auto-play loops; typingHandler is left untouched.
            autoPlayHandler.removeCallbacksAndMessages(null);
        }
        // The button state and autoPlay are changed only while the button is visible. A paused
        // session shows the pause image; otherwise the "next" label comes back.
        if (button != null && button.getVisibility() == View.VISIBLE) {
            autoPlay = false;
            if (isPaused) {
                button.setBackgroundResource(R.drawable.autoplay_pause);
                button.setText("");
            } else {
                button.setBackgroundResource(R.drawable.next_button_bg);
                button.setText(getString(R.string.next_button));
            }
        }



        // Audio teardown runs only when audio mode is on and the story has an audio URL.
        if ( audioPlay && StoryHelper.currentStory.getAudioSoundFileUrl() != null ) {
            /**
             * Cancel download file
             */
            if ( downloadAudio != null ) {
                // A running download is cancelled and its partial file deleted, so a later attempt
                // starts with a fresh download. The overlay is hidden whenever a task reference
                // exists.
                if (downloadAudio.getStatus() == AsyncTask.Status.RUNNING) {
                    // My AsyncTask is currently doing work in doInBackground()
                    downloadAudio.cancel(true);
                    downloadAudio = null;

                    File audioFile = new File(StoryHelper.currentStory.getAudioFilePath(this));
                    if(audioFile.exists()) {
                        // Delete partial and not completed download audio file
                        audioFile.delete();
                        MiscHelper.debug("Audio file deleted");
                    }
                }
                //disable audio layer
                RelativeLayout audioStoriesLayout = (RelativeLayout) findViewById( R.id.audioStoriesLayout );
                audioStoriesLayout.setVisibility( View.GONE );
            }

            // Callers pass rise false at the end of a story, so the player is not stopped there
            // and keeps going.
            if ( mediaPlayer != null && rise ) {
                mediaPlayer.stop();
            }

            autoPlay = false;
            // When paused, audioPlay and the ON toggle are kept so that a tap resumes audio.
            // Otherwise audio mode ends and the toggle shows OFF.
            if ( !isPaused ) {
                audioPlay = false;
                Button audioToggle = (Button) findViewById( R.id.audioToggle );
                audioToggle.setBackgroundResource( R.drawable.audio_toggle_off );
                Drawable imgOff = getResources().getDrawable( R.drawable.reader_sound_off_mid );
                audioToggle.setText( "OFF" );
                audioToggle.setTextColor( getResources().getColor( R.color.black ) );
                audioToggle.setCompoundDrawablesWithIntrinsicBounds( imgOff, null, null, null );
            }
        }
    }

    public void nextMessageFunc(final boolean disableBtn) {

        // The advance step shared by the button and both loops. It first logs an unpause at the
        // last shown index, floored at 0.
        int index = listMessagesAdapter.getCount() - 1 < 0 ? 0 : listMessagesAdapter.getCount() - 1;
        HookedStoryAnalytics.logStoryUnPaused(this, StoryHelper.currentStory, String.valueOf(index));
        final Button butNextMessage = (Button) findViewById(R.id.nextMessageButton);
        // The paywall gate: messages exist, the user is unsubscribed, the paywall has not yet been
        // shown for this story, and more than half has been read. Auto-play stops, the paywall
        // opens with its timer, and no message is added.
        if (StoryHelper.messages.size() > 0 && !ConfigHelper.checkIfUserSubscribed() && !StoryLog.checkIsPaywallShowed(StoryHelper.storyId) && ConfigHelper.checkIfUserReadMoreThanHalfStory(StoryHelper.messages.size())) {
            disableAutoPlay(butNextMessage);
            showPayWall(true);
        } else {
            // While unshown messages remain, the next one goes at index getCount(), keeping
            // itemArray aligned with StoryHelper.messages, and the list scrolls to it.
            if(listMessagesAdapter.getCount() < (StoryHelper.messages.size())) {

                // Read messages are counted only for unsubscribed users before this story's
                // paywall has been shown; that count feeds the halfway check.
                if (!ConfigHelper.checkIfUserSubscribed() && !StoryLog.checkIsPaywallShowed(StoryHelper.storyId)) {
                    ConfigHelper.incrementCountReadMessages();
                }

                int isTyping = StoryHelper.messages.get(listMessagesAdapter.getCount()).getIsTyping();
                itemArray.add(listMessagesAdapter.getCount(), StoryHelper.messages.get(listMessagesAdapter.getCount()));
                listMessagesAdapter.notifyDataSetChanged();
                listMessages.setSelection(listMessagesAdapter.getCount() - 1);
                // A negative isTyping marks a typing placeholder. typingProcess replaces it after
                // 2000 ms, and the button stays disabled until then. Other messages re-enable the
                // button after 500 ms. With disableBtn false, the button is never disabled, but
                // the re-enable still runs.
                if (isTyping < 0) {
                    if (disableBtn) {
                        butNextMessage.setEnabled(false);
                    }
                    typingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            typingProcess();
                        }
                    }, 2000);
                } else {
                    if (disableBtn) {
                        butNextMessage.setEnabled(false);
                    }
                    typingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            butNextMessage.setEnabled(true);
                        }
                    }, 500);
                }

                // turn off auto play if we can't have next message
                if (StoryHelper.messages.size() == listMessagesAdapter.getCount()) {
                    if ( HookedStoryAnalytics.logStoryCompleted(this,StoryHelper.currentStory) ) {
                        SocialHelper.markStoryAsRead( StoryHelper.storyId );
                        HookedWebService.notifyCompleted( this, StoryHelper.currentStory.getObjectId() );
                        AmplitudeHelper.trackStoryCompleted( StoryHelper.currentStory.getUid(), audioPlay );
                        FirebaseHelper.trackStoryCompleted( this, StoryHelper.currentStory.getUid(), StoryHelper.currentStory.getTitle() );
                    }
                    disableAutoPlay(butNextMessage, false);

                    /**
                     * Check if we need to show middle rate for app
                     */
                    ConfigHelper.incrementCountReadStory();
                    StoryHelper.getNextStoryInBackground(true);
                    if (ConfigHelper.showRateMe && ConfigHelper.countReadStory >= 3) {
                        UiHelper.showRateMe(this);
                        ConfigHelper.disableRateMe();
                    }
                } else {
                    // The start notifications run only when logStoryStarted returns true.
                    if (HookedStoryAnalytics.logStoryStarted(this,StoryHelper.currentStory)) {
                        AmplitudeHelper.trackStoryStarted(StoryHelper.currentStory.getUid(), audioPlay);

                        HookedWebService.notifyStarted(this, StoryHelper.currentStory.getObjectId());
                    }
                }
            } else {
                // With nothing left to show, auto-play stops without stopping audio and the next
                // story is fetched.
                disableAutoPlay(butNextMessage, false);
                StoryHelper.getNextStoryInBackground(true);
            }
        }
    }

    /**
     * Does nothing; a view wired to it handles clicks with no effect.
     */
    public void disableTouch(View view) {}

    public void nextStories(View view) {

        // StoryHelper.disableTouchNextUp is set on the first tap, so further taps do nothing until
        // something else clears it.
        if (!StoryHelper.disableTouchNextUp && StoryHelper.currentStory != null) {

            StoryHelper.disableTouchNextUp = true;

            Button butNextMessage = (Button) findViewById(R.id.nextMessageButton);
            RelativeLayout nextSpace = (RelativeLayout) findViewById(R.id.nextSpace);
            RelativeLayout nextStoryPreview = (RelativeLayout) UiHelper.activity.findViewById(R.id.nextStoryPreview);

            LinearLayout.LayoutParams nextSpaceParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0
            );

            LinearLayout.LayoutParams listMessagesParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0
            );

            LinearLayout.LayoutParams nextStoryPreviewParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0
            );
            // After StoryHelper.nextUp, a fresh empty list and adapter replace the old ones.
            StoryHelper.nextUp();

            itemArray = new ArrayList<Message>();
            listMessagesAdapter = new MessageAdapter(this, itemArray);

            // The views are re-weighted inside their LinearLayout with a height of 0, so the
            // weights decide the heights: no next space, list 0.66, next-story preview 0.15.
            nextSpaceParam.weight = 0.0f;
            nextSpace.setLayoutParams(nextSpaceParam);

            listMessagesParam.weight = 0.66f;
            listMessages.setLayoutParams(listMessagesParam);

            nextStoryPreviewParam.weight = 0.15f;
            nextStoryPreview.setLayoutParams(nextStoryPreviewParam);

            LinearLayout.LayoutParams showMainActionBarSpaceParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0
            );
            RelativeLayout showMainActionBarSpace = (RelativeLayout) UiHelper.activity.findViewById(R.id.showMainActionBarSpace);
            // The action-bar spacer collapses to no weight, and the next button comes back.
            showMainActionBarSpaceParam.weight = 0.0f;
            showMainActionBarSpace.setLayoutParams(showMainActionBarSpaceParam);
            butNextMessage.setVisibility(View.VISIBLE);
        }

    }

    public void showEpisodes(View view) {
        Intent episodesActivityIntent = new Intent(UiHelper.activity, EpisodesActivity.class);
        episodesActivityIntent.putExtra("storyId", StoryHelper.storyId);
        // Request 700. A result whose "finish" extra is above 0 finishes this activity too.
        startActivityForResult(episodesActivityIntent,700);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    public void preloadMessages() {

        SharedPreferences configStore = UiHelper.configActivity.getSharedPreferences("hooked", Context.MODE_PRIVATE);

        // The count saved by onPause, or 0 when nothing was saved for this story.
        int position = configStore.getInt(StoryHelper.storyId + "_currentMessage", 0);
        int startPosition = 0;

        int preloadMessages = position;

        // With 12 saved and 30 messages, 11 are restored, leaving the last one for the simulated
        // click in readStory to show. A saved 50 is clamped to 30, then 29. With more than 5
        // restored, the list stacks from the bottom so the latest messages are in view. A saved 0
        // or empty messages restores nothing, and the list stacks from the top.
        if(StoryHelper.messages.size() > 0 && position > 0) {

            if ((preloadMessages > StoryHelper.messages.size())){
                preloadMessages = StoryHelper.messages.size();
            }

            preloadMessages--;
            if (preloadMessages > 5) {
                listMessages.setStackFromBottom(true);
            }
            for (int i = startPosition; i < preloadMessages; i++) {
                if(StoryHelper.messages.size() > i) {
                    // A typing placeholder with no text and no image is removed from
                    // StoryHelper.messages, and the element that slides into index i is added in
                    // its place. A placeholder with content becomes isTyping 0, so it shows
                    // directly without the typing step.
                    if (StoryHelper.messages.get(i).getIsTyping() < 0 && StoryHelper.messages.get(i).getText() == null && StoryHelper.messages.get(i).getImage() == null) {
                        StoryHelper.messages.remove(i);
                    } else if (StoryHelper.messages.get(i).getIsTyping() < 0 && (StoryHelper.messages.get(i).getText() != null || StoryHelper.messages.get(i).getImage() != null)) {
                        StoryHelper.messages.get(i).setIsTyping(0);
                    }
                    // Added at index i to keep itemArray positions equal to StoryHelper.messages
                    // positions.
                    itemArray.add(i, StoryHelper.messages.get(i));
                }
            }
            listMessagesAdapter.notifyDataSetChanged();
        } else {
            listMessages.setStackFromBottom(false);
        }
    }

    /**
     * Show typing text and continue story
     */
    public void typingProcess() {
        // oldItem is the shown typing placeholder. The method returns when the list is empty or
        // the index no longer fits itemArray, for example after nextStories replaced the adapter.
        int oldItem = listMessagesAdapter.getCount() - 1;
        if (oldItem < 0 || oldItem >= itemArray.size()) {
            return;
        }
        try {
            itemArray.remove(oldItem);
        } catch (IndexOutOfBoundsException e) {
        }

        /**
         * We catch case when we not have normal text for message
         */
        Message newMessage = StoryHelper.messages.get(listMessagesAdapter.getCount());
        // After the removal, getCount() equals oldItem again, so this reads the placeholder
        // itself. When it has no text, the following message is shown instead.
        if (newMessage.getText() == null || newMessage.getText().isEmpty()) {
            newMessage = StoryHelper.messages.get(listMessagesAdapter.getCount() + 1 );
        }

        // isTyping 0 makes the message render as a normal message and keeps preloadMessages from
        // treating it as a placeholder later.
        newMessage.setIsTyping(0);

        itemArray.add(listMessagesAdapter.getCount(), newMessage);

        listMessagesAdapter.notifyDataSetChanged();
        listMessages.setSelection(listMessagesAdapter.getCount() - 1);
        Button butNextMessage = (Button) findViewById(R.id.nextMessageButton);
        // Re-enables the button that nextMessageFunc disabled for a typing message.
        butNextMessage.setEnabled(true);

        /**
         * Free RAM
         */
        if ( StoryHelper.messages.get( oldItem).getText() == null && StoryHelper.messages.get( oldItem ).getImage() == null) {
            StoryHelper.messages.remove( oldItem );
        }

    }

    public void showTimerActivity() {
        Intent timerActivityIntent = new Intent(this, TimerActivity.class);
        // A result code of 201 from this screen opens the paywall with its timer.
        startActivityForResult(timerActivityIntent, TIMER_REQUEST_ATIVITY);
    }

    public void showPayWall(boolean showTimerActivity) {
        Intent payWallActivityIntent = new Intent(this, PayWallActivity.class);
        // The "showTimer" extra tells the paywall whether to show its timer. Result codes 20 and
        // 21 are handled in onActivityResult.
        payWallActivityIntent.putExtra("showTimer", showTimerActivity);
        startActivityForResult(payWallActivityIntent, PAY_WALL_REQUEST_ATIVITY);
    }

    public void showPayWallView(View view) {
        showPayWall(false);
    }

    /*
    *   In-App Purchase Block
     */

    // (arbitrary) request code for the purchase flow
    static final int PAY_WALL_REQUEST_ATIVITY = 100;
    static final int TIMER_REQUEST_ATIVITY = 200;

    /**
     * Passed to launchPurchaseFlow; mHelper.handleActivityResult consumes results for this request
     * code.
     */
    static final int INAPP_BILLING_REQUEST = 10001;
    /**
     * Sent as the developer payload with each purchase and compared in verifyDeveloperPayload. A
     * purchase with any other payload is treated as not owned.
     */
    static final String PAYLOAD_STRING =  "Ihk8mo8aJCRfCIpL6TdMp1eiVjkMZGFxLCzBHgrjDxLJbQbYZPSfva7";

    // The helper object
    IabHelper mHelper;

    /*
        Listener that's called when we finish querying the items and subscriptions we own
     */
    IabHelper.QueryInventoryFinishedListener checkSubscriptionListener = new IabHelper.QueryInventoryFinishedListener() {
        // The background check started in onCreate. A failure changes nothing and shows nothing.
        // The stored subscription is confirmed only when it is owned with a matching payload; in
        // every other case, including no stored product, ConfigHelper.unSubscribe runs.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            MiscHelper.debug("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                /**
                 * We check subscription in background and we don't show any error message to user
                 */
                return;
            }

            MiscHelper.debug("Query inventory was successful.");

            /*
             * Check whether the stored subscription is still owned and its payload is valid.
             */

            Purchase purchase = inventory.getPurchase(ConfigHelper.subscription);
            if ( purchase != null && verifyDeveloperPayload(purchase)) {
                MiscHelper.debug( "Subscription valid." );
                AmplitudeHelper.trackSubscriptionRenewal(MainActivity.this);
            } else {

                MiscHelper.debug( "Subscription expire." );
                // If subscription expire we remove access to stories
                ConfigHelper.unSubscribe();

            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // The restore flow, started by paywall result 20. A failure shows the error text with the
        // result message. Known subscriptions are tried in list order, and the first one owned
        // with a matching payload is stored, after which the list is refreshed.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            MiscHelper.debug("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                UiHelper.showModalMessage(UiHelper.activity.getString(R.string.subscription_msgTitle), UiHelper.activity.getString(R.string.subscription_errorText) + " "  + result.getMessage());
                return;
            }

            MiscHelper.debug("Query inventory was successful.");

            /*
             * Restore the first known subscription that is owned and has a valid payload.
             */

            ArrayList<Subscription> subscriptions = Subscription.getSubscriptions(MainActivity.this);
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                Purchase purchase = inventory.getPurchase(subscription.getProductId());
                if ( purchase != null && verifyDeveloperPayload(purchase)) {

                    ConfigHelper.setSubscription(subscription.getProductId(),MainActivity.this);
                    // refresh adapter with new information about subscription
                    if (listMessagesAdapter != null) {
                        listMessagesAdapter.notifyDataSetChanged();
                    }
                    UiHelper.showModalMessage(UiHelper.activity.getString(R.string.subscription_msgTitle), UiHelper.activity.getString(R.string.subscription_restoredSuccess));
                    break;
                }
            }

            // Checked after the loop, so "no active" appears only when no subscription is recorded
            // at all.
            if (ConfigHelper.subscription == null) {
                UiHelper.showModalMessage(UiHelper.activity.getString(R.string.subscription_msgTitle), UiHelper.activity.getString(R.string.subscription_noActive));
            }

            // The spinner shown in onActivityResult is hidden at the end of a successful query.
            UiHelper.hideSpinner();
            MiscHelper.debug("Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // Hidden first, so the spinner goes away on every outcome, even after the activity is
            // destroyed.
            UiHelper.hideSpinner();
            
            if (mHelper == null) return;

            if (result.isFailure()) {
                // Failures with response -1005 are only logged; any other failure shows its
                // message.
                if (result.getResponse() != -1005) {
                    UiHelper.showModalMessage(UiHelper.activity.getString(R.string.subscription_msgTitle), result.getMessage());
                } else {
                    MiscHelper.debug("Error purchasing: " + result.getMessage());
                }
            } else if (result.isSuccess() && ConfigHelper.setSubscription(purchase.getSku(),MainActivity.this) && ParseHelper.isTokenValid(purchase.getToken())) {
                Subscription subscription = Subscription.getSubscriptionBySku(purchase.getSku(),MainActivity.this);
                AmplitudeHelper.trackSubscribeCompleted( subscription.getCost() , "USD" );

                FacebookHelper.trackPurchaseComplete(MainActivity.this, subscription.getCost(), "USD", "subscription", subscription.getProductId(), "1" );
                FirebaseHelper.trackPurchaseComplete( subscription.getCost(), "USD", "subscription", subscription.getProductId(), "1" );
                AppsflyerHelper.track( MainActivity.this, "af_purchase", subscription.getRevenue(), "USD", "subscription", subscription.getProductId(), "1" );
                AppsflyerHelper.track( MainActivity.this, "SubscribeCompleted", subscription.getRevenue(), "USD", "subscription", subscription.getProductId(), "1" );

                ParseHelper.trackPurchase(purchase, subscription, MainActivity.this);
                // refresh adapter with new data about subscription
                if (listMessagesAdapter != null) {
                    listMessagesAdapter.notifyDataSetChanged();
                }

                UiHelper.showModalMessage(UiHelper.activity.getString(R.string.subscription_msgTitle), UiHelper.activity.getString(R.string.subscription_congrats));

            } else {
                UiHelper.showModalMessage(UiHelper.activity.getString(R.string.subscription_msgTitle), result.getMessage());
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Paywall closed with a subscribe or restore request
        if (requestCode == PAY_WALL_REQUEST_ATIVITY && (resultCode == 21 || resultCode == 20)) {
            // Result 20 restores purchases and 21 buys the SKU returned by the paywall. Both run
            // only when no billing operation is already in progress.
            UiHelper.showSpinner();
            /** User click on restore purchase */
            if (resultCode == 20) {
                if (!mHelper.mAsyncInProgress) {
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
                        UiHelper.showModalMessage(UiHelper.activity.getString(R.string.subscription_msgTitle), UiHelper.activity.getString(R.string.subscription_errorText));
                    }
                }
            } else {
                if (!mHelper.mAsyncInProgress) {
                    try {
                        // The SKU comes from the paywall's "sku" extra. A null data Intent throws
                        // NullPointerException, which is caught and reported as a subscription
                        // error.
                        mHelper.launchPurchaseFlow(this, data.getStringExtra("sku"), IabHelper.ITEM_TYPE_SUBS, null, INAPP_BILLING_REQUEST, mPurchaseFinishedListener, PAYLOAD_STRING);
                    } catch (IabHelper.IabAsyncInProgressException | IllegalStateException | NullPointerException e) {
                        UiHelper.showModalMessage(UiHelper.activity.getString(R.string.subscription_msgTitle), UiHelper.activity.getString(R.string.subscription_errorText));
                    }
                }
            }
        }

        if (requestCode == TIMER_REQUEST_ATIVITY && resultCode == 201) {
            // A timer screen result of 201 opens the paywall with its timer.
            showPayWall( true );
        }

        // Episodes screen: a positive "finish" extra closes this reader too.
        if ( requestCode == 700 && data != null && data.getIntExtra("finish", 0) > 0 ) {
            finish();
        }

        /***
         *  Social information was updated
         */
        if (requestCode == 800) {
            MiscHelper.debug( "SOCIAL INFO UPDATED" );
            // The current story is reloaded so the love and comment counts on the buttons match
            // what the comments screen changed.
            StoryHelper.currentStory = Story.getCurrentStory();
            UiHelper.updateSocialButtonInfo(StoryHelper.currentStory);
        }

        /** Mature alert result */
        if ( requestCode == 920 && resultCode == 921 ) {
            // Mature content accepted: the choice is stored and a tap on imageButton is simulated.
            // A missing view throws NullPointerException, which is caught.
            ConfigHelper.setMature(this);
            ImageView clickList = (ImageView) findViewById(R.id.imageButton);
            try {
                clickList.performClick();
            } catch (NullPointerException e) { }
        }
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        MiscHelper.debug("PAYLOAD: " + payload);
        // PAYLOAD_STRING.equals returns false for a null payload, so such purchases fail the
        // check.
        return PAYLOAD_STRING.equals(payload);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        MiscHelper.debug("Destroying helper.");
        if (mHelper != null) {
            // Setting mHelper to null makes the billing listeners that still arrive return early.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
        if (mediaPlayer != null) {
            // Frees the player and clears the reference.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /*
    *
    *   Download Audio File
    *
    */
    class DownloadAudio extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            URLConnection conection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                output = new FileOutputStream( StoryHelper.currentStory.getAudioFilePath(MainActivity.this) );

                byte data[] = new byte[1024];

                long total = 0;

                // Each chunk of up to 1024 bytes is written before the cancel check. A cancel
                // stops after the current chunk, and disableAutoPlay deletes the partial file.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress(""+(int)((total*100)/lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);

                    // stop the loop once the task has been cancelled
                    if (isCancelled()) {
                        break;
                    }
                }

                // flushing output; the streams are closed in finally
                output.flush();

            } catch (Exception e) {
                // Errors are handled on the UI thread. Unless the activity is finishing, auto-play
                // and audio stop and a loading error dialog appears.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!MainActivity.this.isFinishing()) {
                            Button nextMessageBtn = (Button) findViewById(R.id.nextMessageButton);
                            disableAutoPlay(nextMessageBtn);
                            UiHelper.showAlertDialog(MainActivity.this.getString(R.string.reader_audio_stories_loading_error), MainActivity.this);
                        }
                    }
                });
            } finally {
                // Each stream is closed in its own try, so a failing close does not skip the next
                // one. HTTP connections are disconnected.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (conection instanceof HttpURLConnection) {
                    ((HttpURLConnection) conection).disconnect();
                }
            }
            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            if (!MainActivity.this.isFinishing() && audioDownloadPBar.isShown()) {
                audioDownloadPBar.setProgressWithAnimation(
                        Integer.parseInt( progress[0] ),
                        500L );
            }
        }

        /**
         * After completing background task start playing the audio
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // Runs only for tasks that were not cancelled. startPlayAudio re-checks audio mode and
            // that the file exists.
            MiscHelper.debug("DOWNLOAD COMPLETE");
            startPlayAudio();
            // The audio start is tracked only when audio mode is still on after startPlayAudio.
            if (audioPlay && StoryHelper.currentStory.getAudioSoundFileUrl() != null ) {
                AmplitudeHelper.trackAudioStoryStarted(StoryHelper.currentStory.getUid());
            }
        }

    }

}
