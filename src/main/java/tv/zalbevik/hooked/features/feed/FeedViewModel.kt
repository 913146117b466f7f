/*
 * Turns a stream of feed intents into a stream of feed states. Each intent goes through flatMap to
 * its own handler, and each handler returns an Observable. Feed loads, paging, language and genre
 * changes all go through the repository, and the NEW genre uses its own calls. Save and unsave
 * results are mirrored into shared preferences. Preview positions are kept per story uid: a
 * StartDraggingFeed intent records them, and a later StorySnapped intent reads them back. Audio
 * taps download into a local file on the io scheduler. The intent handler and the download share a
 * synchronized set of in-progress paths and a snap counter.
 */
package tv.zalbevik.hooked.features.feed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.solbemex.storystylesheet.StoryStylesheetParser

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit

import tv.zalbevik.hooked.core.IModel
import tv.zalbevik.hooked.core.common.channelFromCode
import tv.zalbevik.hooked.core.common.code
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.features.story.StoryHelper
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper

/**
 * Uses context to resolve each story's local audio path. Uses sharedPreferences to persist saved
 * flags, the genre id and the genre refresh marker.
 */
class FeedViewModel(
    private val repository: FeedRepository,
    private val stylesheetParser: StoryStylesheetParser,
    private val sharedPreferences: SharedPreferences,
    private val context: Context,
) : IModel<FeedIntent, FeedState>() {

    /**
     * Incremented in startPreview and read by downloadAudio. The two values are compared to tell
     * whether the user snapped to another story during a download.
     */
    private var previewChangeCount: Int = 0
    /**
     * Holds the audio paths whose download has started but not yet finished or failed. It is
     * synchronized because downloadAudio removes entries from an io thread while the intent
     * handler reads it.
     */
    private val downloadingAudioPaths: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * flatMap runs each intent's Observable concurrently and merges them. A slow load from an
     * earlier intent can therefore still emit after the states of a later intent.
     */
    override fun Observable<FeedIntent>.intentToViewState(): Observable<FeedState> {

        return flatMap { intent ->
            when (intent) {
                is InitializeFeed -> initialise()
                is GenreClick -> Observable.just(ShowGenres)
                is ChangeFeedGenre -> changeGenre(intent)
                is NextPageFeed -> getNextPage()
                is SelectStory -> selectStory(intent)
                is CloseGenres -> Observable.just(CloseGenresState)
                is ChangeLanguage -> changeLanguage()
                is StorySnapped -> startPreview(intent.position, intent.story)
                is StartDraggingFeed -> savePreviewPosition(intent)
                is ExitFeed -> Observable.just(StopPreviews)
                is VolumeUpClick -> Observable.just(UnmuteFeed)
                is AudioOnClick -> {
                    // Opening the output stream creates the file at once, so a later tap finds it
                    // existing; downloadAudio deletes it whenever the download fails.
                    val path = intent.story.getAudioFilePath(context)
                    val file = File(path)
                    if (!file.exists()) {
                        // The path is added before the file is created. Because of this, the
                        // file's existence alone never means the download has completed.
                        downloadingAudioPaths.add(path)
                        // throttleLast emits only the newest state in each 500 ms window. If the
                        // download finishes within the window that began with
                        // AudioDownloadStarted, only PlayAudio reaches the view.
                        downloadAudio(
                            intent.position,
                            intent.story,
                            file.outputStream(),
                            intent.currentMessageNumber
                        )
                            .throttleLast(500, TimeUnit.MILLISECONDS)
                            .onErrorReturn {
                                crashlytics.recordException(it)
                                FeedErrorState
                            }
                    } else if (downloadingAudioPaths.contains(path))
                        // The file exists but is still being written, so the tap is answered with
                        // IgnoreState instead of playing a partial file.
                        Observable.just(IgnoreState)
                    else
                        Observable.just(
                            PlayAudio(
                                intent.position,
                                intent.story,
                                intent.currentMessageNumber
                            )
                        )
                }
                is AudioOffClick -> Observable.just(
                    ResumeTextWithoutAudio(
                        intent.position,
                        intent.story,
                        intent.currentMessageNumber
                    )
                )
                is SaveForLater ->
                    repository.saveForLater(intent.story)
                        .map {
                            val editor = sharedPreferences.edit()
                            // commit writes synchronously before ShowSaved is emitted. If the
                            // repository call fails, onErrorReturn skips this map and the
                            // preference is left untouched.
                            editor.putBoolean("${intent.story.uid}_saved", true).commit()
                            ShowSaved(intent.story, intent.position) as FeedState
                        }
                        .onErrorReturn {
                            crashlytics.recordException(it)
                            FeedErrorState
                        }
                is UnSaveForLater ->
                    repository.unSaveForLater(intent.story)
                        .map {
                            val editor = sharedPreferences.edit()
                            // Removing the key rather than writing false matches the save branch.
                            // There, presence of "<uid>_saved" with true marks the story as saved.
                            editor.remove("${intent.story.uid}_saved").commit()
                            ShowUnSaved(intent.story, intent.position) as FeedState
                        }
                        .onErrorReturn {
                            crashlytics.recordException(it)
                            FeedErrorState
                        }
            }
        }

    }

    private fun startPreview(
        position: Int,
        story: NewStory
    ): Observable<FeedState> {
        // Counted on every snap, so PlayAudio reports whether the user moved to another story
        // while that audio was downloading.
        previewChangeCount++
        if (story.isVideoExists) {
            // A story with no recorded drag yields a null animTime and isPaused false.
            val animTime = videoPreviewsPosition[story.uid]?.position
            val isPaused = videoPreviewsPosition[story.uid]?.isPaused ?: false
            return Observable.just(StartVideoPreview(position, animTime, isPaused))
        } else {
            return repository.getMessagesForStory(story)
                .map { messages ->
                    // parse stylesheet
                    val stylesheet = stylesheetParser.getStoryStylesheet(
                        story.style,
                        story.genre?.name
                    )
                    // Holds the message count stored by savePreviewPosition for this uid. It is
                    // null when the story was never dragged away from.
                    val textPosition = textPreviewsPosition[story.uid]?.position
                    val isPaused = textPreviewsPosition[story.uid]?.isPaused ?: false
                    StartTextPreview(
                        position,
                        story,
                        messages,
                        stylesheet,
                        textPosition,
                        isPaused
                    ) as FeedState

                }
                .startWith(TextPreviewLoadingState(position))
                .onErrorReturn {
                    crashlytics.recordException(it)
                    FeedErrorState
                }

        }
    }

    private fun savePreviewPosition(intent: StartDraggingFeed): Observable<FeedState> {
        // A non-null messageCount means the drag left a text preview. Otherwise the position is
        // treated as a video playback position.
        if (intent.messageCount != null) {
            // Each drag overwrites the entry for that uid, so only the latest position per story
            // is kept. For example, dragging away from uid "a" at message 3 and later at message 5
            // leaves 5.
            textPreviewsPosition[intent.lastUID] =
                TextPreviewState(intent.messageCount, intent.isPaused)
            Log.d("MVI", "text savePreviewPosition $textPreviewsPosition")

        } else {
            videoPreviewsPosition[intent.lastUID] =
                VideoPreviewState(intent.lastPreviewPosition, intent.isPaused)
            Log.d("MVI", "video savePreviewPosition $videoPreviewsPosition")
        }
        return Observable.just(IgnoreState)
    }

    /**
     * Keyed by nullable uid because the drag intent's lastUID may be null. All null-uid drags
     * therefore share one entry.
     */
    private val videoPreviewsPosition = mutableMapOf<String?, VideoPreviewState?>()
    private val textPreviewsPosition = mutableMapOf<String?, TextPreviewState?>()

    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()


    private fun initialise(): Observable<FeedState> {
        // The current code decides both the channel and whether the NEW genre's separate
        // repository call is used.
        val code = code
        val channel = channelFromCode(code)
        if (code == Genre.NEW.code) {
            return repository.getNewStories()
                .map { ShowFeedState(it, channel) as FeedState }
                .startWith(FeedLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    MiscHelper.debug("InitializeDiscover $it")
                    FeedErrorState
                }
        } else {
            return repository.getFeed(channel)
                .map { ShowFeedState(it, channel) as FeedState }
                .startWith(FeedLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    MiscHelper.debug("InitializeDiscover $it")
                    FeedErrorState
                }
        }
    }

    private fun selectStory(intent: SelectStory): Observable<FeedState> {
        // Set before the open state is emitted so that StoryHelper sees the flag when the story
        // screen starts.
        StoryHelper.storyReload = true
        MiscHelper.debug("Story id: ${intent.story.id}")
        return Observable.just(
            OpenStoryState(
                intent.story,
                intent.fromPosition,
                intent.startingMessage,
                intent.autoRead,
                intent.withAudio
            )
        )
    }

    private fun changeGenre(intent: ChangeFeedGenre): Observable<FeedState> {
        // Compared case-insensitively, so a channel code that differs only in case does not
        // rewrite the preference.
        if (!ConfigHelper.genreId.equals(intent.channel.code, ignoreCase = true)) {
            val editor = sharedPreferences.edit()
            // ConfigHelper::genreId.name evaluates to the property name "genreId", which is used
            // as the preference key.
            editor.putString(ConfigHelper::genreId.name, intent.channel.code)
            // The in-memory value is updated alongside the editor. apply then queues the disk
            // write.
            ConfigHelper.genreId = intent.channel.code
            editor.apply()
        }
        // The stories are loaded for intent.channel whether or not the stored genre changed.
        return if (intent.channel.code == Genre.NEW.code) {
            repository.getNewStories()
                .map { ShowFeedState(it, intent.channel) as FeedState }
                .startWith(FeedLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    MiscHelper.debug("ChangeDiscoverGenre $it")
                    FeedErrorState
                }
        } else
            repository.getFeed(intent.channel)
                .map { ShowFeedState(it, intent.channel) as FeedState }
                .startWith(FeedLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    MiscHelper.debug("ChangeDiscoverGenre $it")
                    FeedErrorState
                }
    }

    private fun getNextPage(): Observable<FeedState> {
        val code = code
        val channel = channelFromCode(code)
        // Paging follows the same NEW versus channel split as initialise. It emits
        // ShowNextPageState so the view can append rather than replace.
        return if (code == Genre.NEW.code)
            repository.getNextNewPage()
                .map { ShowNextPageState(it) as FeedState }
                .startWith(FeedLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    MiscHelper.debug("NextPageDiscover $it")
                    FeedErrorState
                }
        else
            repository.getNextPage(channel)
                .map { ShowNextPageState(it) as FeedState }
                .startWith(FeedLoadingState)
                .onErrorReturn {
                    crashlytics.recordException(it)
                    MiscHelper.debug("NextPageDiscover $it")
                    FeedErrorState
                }
    }

    private fun changeLanguage(): Observable<FeedState> {
        val editor = sharedPreferences.edit()
        // The NEW genre reloads through its own repository call, as in initialise.
        editor.putLong("genreLastUpdate", 0)
        // apply updates the in-memory preferences at once, so any read of genreLastUpdate during
        // the reload below already sees 0.
        editor.apply()
        val code = code
        val channel = channelFromCode(code)
        return (if (code == Genre.NEW.code) repository.getNewStories() else repository.getFeed(channel))
            .map { ShowFeedState(it, channel) as FeedState }
            .startWith(FeedLoadingState)
            .onErrorReturn {
                crashlytics.recordException(it)
                MiscHelper.debug("ChangeLanguage $it")
                FeedErrorState
            }
    }

    private fun downloadAudio(
        position: Int,
        story: NewStory,
        fileStream: FileOutputStream,
        currentMessageNumber: Int,
    ): Observable<FeedState> {
        // Each download keeps its own snap count.
        return Observable.create<FeedState> { emiter ->
            val previewChangeCountAtStart = previewChangeCount
            var input: BufferedInputStream? = null
            try {
                emiter.onNext(AudioDownloadStarted(position))
                // A null or malformed sound URL throws here and is handled by the catch, which
                // removes the empty file.
                val url = URL(story.audio?.soundFileUrl)
                val conection = url.openConnection()
                conection.connect()
                // contentLength is -1 when the server sends no length. Here it only reaches the
                // debug log; the bytes come from the separate stream opened on the next line.
                val fileLength = conection.contentLength
                MiscHelper.debug("download fileLenght $fileLength")
                input = BufferedInputStream(url.openStream(), 8192)
                val data = ByteArray(1024)
                var count = input.read(data)
                // read returns the number of bytes placed in data, or -1 at end of stream. For
                // example, a 2500-byte file may arrive as 1024, 1024 and 452 bytes, each written
                // with its exact count.
                while (count != -1) {
                    fileStream.write(data, 0, count)
                    count = input.read(data)
                }

                fileStream.flush()
                fileStream.close()
                input.close()
                // The path is removed only after both streams are closed, so a tap before this
                // point still gets IgnoreState.
                downloadingAudioPaths.remove(story.getAudioFilePath(context))
                // The flag is true if any snap happened during the download. For example, a count
                // of 4 at start and 6 now gives true.
                emiter.onNext(
                    PlayAudio(
                        position,
                        story,
                        currentMessageNumber,
                        previewChangeCount != previewChangeCountAtStart
                    )
                )
            } catch (e: Exception) {
                Log.d("MVI", "audio download error: $e")
                crashlytics.log("Download Error")
                // Each close is wrapped so a failing close cannot stop the cleanup that follows.
                runCatching { input?.close() }
                runCatching { fileStream.close() }
                // Deleting the partial file makes the next tap see a missing file and start a
                // fresh download.
                deleteAudioFile(story)
                downloadingAudioPaths.remove(story.getAudioFilePath(context))
                // tryOnError delivers the error only if the subscriber is still attached.
                // Otherwise it reports back false and emits nothing.
                emiter.tryOnError(e)
            }
        }.subscribeOn(Schedulers.io())
    }

    private fun deleteAudioFile(story: NewStory) {
        // The same path builder is used as in the tap handler, so the deleted file is the one that
        // check looks for.
        val file = File(story.getAudioFilePath(context))
        if (file.exists()) {
            file.delete()
            Log.d("MVI", "Audio file deleted")
        }
    }
}
