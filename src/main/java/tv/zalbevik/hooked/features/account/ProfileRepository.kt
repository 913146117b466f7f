/*
 * Wraps the profile-related HookedService calls so each returns an Observable subscribed on the io
 * scheduler, with errors sent to Crashlytics and the debug log. Library, currently-reading and
 * watch-later requests take the user id stored under "userObjectId" and unwrap the response's
 * SearchResult into a story list. getCurrentlyReading also checks the server's stories against
 * progress keys saved in preferences.
 */
package tv.zalbevik.hooked.features.account

import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import tv.zalbevik.hooked.core.network.Conversation
import tv.zalbevik.hooked.core.network.CurrentlyReadingParams
import tv.zalbevik.hooked.core.network.ForLaterParams
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.LibraryParams
import tv.zalbevik.hooked.core.network.ParseResponse
import tv.zalbevik.hooked.core.network.SearchResult
import tv.zalbevik.hooked.core.network.SimpleResult
import tv.zalbevik.hooked.models.Story
import tv.zalbevik.hooked.models.StoryLog

class ProfileRepository(
    private val service: HookedService,
    private val preferences: SharedPreferences
) {

    private val TAG = ProfileRepository::class.java.simpleName
    private val crashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Errors are recorded and logged, then still passed on to the subscriber, because doOnError
     * does not swallow them.
     */
    fun getAllConversations(): Observable<List<Conversation>> {
        return service.getAllChatbotConversations()
            .map { it.conversations }
            .doOnError {
                crashlytics.recordException(it)
                Log.d(TAG, "Error getAllConversations $it")
            }
            .subscribeOn(Schedulers.io())
    }

    fun getReadStories(limit: Int): Observable<List<Story>> {
        // The !! throws when no user id is stored, before any Observable is built, so callers must
        // only use this once a user id has been saved.
        return service.getLibrary(LibraryParams(limit, preferences.getString("userObjectId", null)!!, 0))
            .doOnError {
                crashlytics.recordException(it)
                Log.d(TAG, "Error getReadStories $it")
            }
            .map { (it.result as SearchResult).stories }
            .subscribeOn(Schedulers.io())
    }

    fun getCurrentlyReading(limit: Int): Observable<List<Story>> {
        // Keeps only uids that equal their lowercase form in the default locale, so "abc1" stays
        // and "Abc1" is dropped.
        val uids = StoryLog.getCurrentlyReadingUids()
            .filter { it == it.lowercase(Locale.getDefault()) }

        // Asks the server for up to 100 stories whatever the limit is, because the limit is
        // applied only after filtering by local progress.
        val params = CurrentlyReadingParams(
            uids,
            100,
            preferences.getString("userObjectId", null)!!,
            0
        )

        return service.getCurrentlyReading(params)
            .doOnError {
                crashlytics.recordException(it)
                Log.d(TAG, "Error getReadStories $it")
            }
            .map { response ->

                // Only stories with locally saved progress, in the order of the uids
                val withLogs = (response.result as SearchResult).stories.filter {
                    // Video stories save progress under "v-<objectId>" and chat stories under
                    // "<objectId>_currentMessage", so the key checked depends on the story type.
                    if (it.isVideoExists) {
                        preferences.contains("v-${it.objectId}")
                    } else {
                        preferences.contains("${it.objectId}_currentMessage")
                    }
                }
                // Rebuilds the list in uid order, drops uids with no matching story, then
                // truncates; for uids [a, b, c], matches {c, a} and limit 1, the result is [a].
                uids.mapNotNull { uid ->
                    withLogs.firstOrNull { story -> story.uid == uid }
                }
                    .take(limit)
            }
            .subscribeOn(Schedulers.io())
    }

    fun getWatchLater(limit: Int): Observable<List<Story>> {
        return service.getWatchLater(
            LibraryParams(
                limit,
                preferences.getString("userObjectId", null)!!,
                0
            )
        )
            .doOnError {
                crashlytics.recordException(it)
                Log.d(TAG, "Error getReadStories $it")
            }
            .map { (it.result as SearchResult).stories }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Unlike the other calls, errors here are neither recorded nor logged; they go straight to the
     * subscriber.
     */
    fun unSaveForLater(story: Story): Observable<ParseResponse<SimpleResult>> {
        return service.unSaveForLater(
            ForLaterParams(story.objectId)
        )
            .subscribeOn(Schedulers.io())
    }

}
