/*
 * Reports story lifecycle and video-watch analytics events to a remote service, and keeps each
 * event in a local table until it is delivered. Each track method builds a PublisherParams
 * snapshot through generateParameters. It then hands the service call to send, which stores the
 * path and JSON params as a PublisherEvent row before subscribing on the io scheduler. Failures
 * other than 4xx are retried with exponential backoff, and the row is deleted on success or on a
 * 4xx refusal. queueUnsentEvents replays whatever rows remain, rebuilding params from the stored
 * JSON and calling the generic sendEvent endpoint.
 */
package tv.zalbevik.hooked.analytics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.github.davidmoten.rx2.RetryWhen
import com.google.gson.Gson
import com.orm.query.Select
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.koin.ext.getFullName
import retrofit2.HttpException
import tv.zalbevik.hooked.core.network.EventPublisherPath
import tv.zalbevik.hooked.core.network.EventPublisherService
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.PublisherParams
import tv.zalbevik.hooked.core.network.PublisherStory
import tv.zalbevik.hooked.core.network.PublisherUser
import tv.zalbevik.hooked.core.network.Test
import tv.zalbevik.hooked.core.network.TestType
import tv.zalbevik.hooked.features.abtests.ABTest
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.StoryLog

/**
 * Its fields are read-only; the stored PublisherEvent rows and the shared preferences are the
 * state that ties sending, replay and parameter building together.
 */
class EventPublisher(
    private val service: EventPublisherService,
    private val preferences: SharedPreferences
) {
    // Logging
    private val TAG = EventPublisher::class.getFullName()

    /**
     * Returns true only when the story is non-null and StoryLog.setStarted accepts it, in which
     * case the event is dispatched; otherwise nothing is sent and false is returned. Dispatch is
     * asynchronous, so true does not mean the event was delivered.
     */
    fun trackStoryStarted(context: Context, story: NewStory?) : Boolean {
        if (story != null) {

            if (StoryLog.setStarted(story.uid, story.genre?.name)) {
                val params = generateParameters(context, story)
                send(service.trackStoryStarted(params), EventPublisherPath.STARTED, params)
                return true
            }
        }
        return false
    }

    /**
     * Gated the same way as trackStoryStarted, but StoryLog.setCompleted receives the whole story;
     * the params carry completion 1.0, the top of the 0 to 1 range.
     */
    fun trackStoryCompleted(context: Context, story: NewStory?) : Boolean {
        if (story != null) {

            if (StoryLog.setCompleted(story)) {
                val params = generateParameters(context, story, completion = 1.0)
                send(
                    service.trackStoryCompleted(params),
                    EventPublisherPath.COMPLETED,
                    params
                )
                return true
            }
        }
        return false
    }

    /**
     * Sends only when StoryLog.setPaused accepts the uid, and messageIndex records where in the
     * story the pause happened. A null story is ignored without any signal to the caller.
     */
    fun trackStoryPaused(context: Context, story: NewStory?, messageIndex: Int) {
        if (story != null) {
            if (StoryLog.setPaused(story.uid)) {
                val params = generateParameters(context, story, messageIndex)
                send(service.trackStoryPaused(params), EventPublisherPath.PAUSED, params)
            }
        }
    }

    /**
     * Mirror of trackStoryPaused, gated by StoryLog.setUnPaused instead.
     */
    fun trackStoryUnPaused(context: Context, story: NewStory?, messageIndex: Int) {

        if (story != null) {
            if (StoryLog.setUnPaused(story.uid)) {
                val params = generateParameters(context, story, messageIndex)
                send(service.trackStoryUnpaused(params), EventPublisherPath.UNPAUSED, params)
            }
        }
    }

    fun trackVideoWatched(context: Context, story: NewStory, timeInMillis: Int) {
        // The event id is derived rather than random: for story id "s1" and user "u9" it is the
        // MD5 of "s1_u9", so repeated watches of one story by one user share an id. A missing user
        // id is concatenated as the text "null".
        val eventId = md5(story.id + "_" + preferences.getString("userObjectId", null))
        // Integer division truncates to whole seconds, so 2500 ms becomes 2.
        val params = generateParameters(context, story, time = timeInMillis/1000, eventId = eventId)
        send(service.trackVideoWatched(params), EventPublisherPath.WATCHED, params)
    }

    /**
     * Every stored event is resent, and a row is deleted once its send succeeds or is refused
     * with a 4xx.
     */
    fun queueUnsentEvents() {
        // The sends started below run asynchronously, so this method returns before any of them
        // finish, and rows are removed later from io threads.
        val events = Select.from(PublisherEvent::class.java).list()
        val gson = Gson()
        Log.d(TAG, "Need to send " + Select.from(PublisherEvent::class.java).list())
        for (event: PublisherEvent in events) {
            resend(service, event, gson)
        }
    }

    private fun resend(
        service: EventPublisherService,
        event: PublisherEvent,
        gson: Gson
    ) {
        // Params are rebuilt from the JSON written in send, so PublisherParams must stay readable
        // for rows stored earlier.
        val params = gson.fromJson(event.params, PublisherParams::class.java)
        val path = event.path
        service.sendEvent(path, params)
            .subscribeOn(Schedulers.io())
            .retryWhen(
                RetryWhen.retryIf { throwable ->
                    if (throwable is HttpException) {
                        // No point retrying for client errors
                        throwable.code() !in 400..499
                    } else {
                        // Errors that are not HTTP responses, such as I/O failures, are always
                        // retried.
                        true
                    }
                }
                    .exponentialBackoff(1, TimeUnit.SECONDS)
                    .build()
            )
            .doAfterTerminate {
                Log.d(
                    TAG,
                    event.path + " terminate " + Select.from(PublisherEvent::class.java).list()
                )
            }
            .subscribe({
                // Delete event
                val unsentEvent = PublisherEvent.findById(PublisherEvent::class.java, event.id)
                // Re-fetching by id yields null if the row is already gone, so no delete is
                // attempted on a missing row.
                unsentEvent?.delete()
                Log.d(TAG, event.path + " successful")
            }, { error -> deleteIfRefused(error, event.path, event.id) })
    }

    private fun send(
        completable: Completable,
        path: EventPublisherPath,
        params: PublisherParams
    ) {
        // Store events until they have been delivered
        val eventId = PublisherEvent(path.path, Gson().toJson(params)).save()

        Log.d("EventPublisher", "path : " + path + " params: " + params)

        // Nothing runs until subscribe. subscribeOn moves the network call and the later database
        // deletes onto an io thread.
        completable
            .subscribeOn(Schedulers.io())
            .retryWhen(
                RetryWhen.retryIf { throwable ->
                    if (throwable is HttpException) {
                        // No point retrying for client errors
                        throwable.code() !in 400..499
                    } else {
                        true
                    }
                }
                    .exponentialBackoff(1, TimeUnit.SECONDS)
                    .build()
            )
            .doAfterTerminate {
                Log.d(
                    TAG,
                    path.path + " terminate " + Select.from(PublisherEvent::class.java).list()
                )
            }
            .subscribe({
                // Delete event
                // We delete when completed or when fails with 4xx error
                val event = PublisherEvent.findById(PublisherEvent::class.java, eventId)
                event?.delete()
                Log.d(TAG, path.path + " successful " + (params.time ?: ""))
            }, { error -> deleteIfRefused(error, path.path, eventId) })
    }

    /** A 4xx answer will not change on a resend, so the stored row is deleted; any other error keeps it. */
    private fun deleteIfRefused(error: Throwable, path: String, eventId: Long?) {
        // The range check is inclusive, so 404 deletes the row while 500 or 399 leaves it.
        if (error is HttpException && 400 <= error.code() && error.code() <= 499) {
            val event = PublisherEvent.findById(PublisherEvent::class.java, eventId)
            event?.delete()
            Log.d(TAG, "$path client error don't resend")
        } else {
            Log.d(TAG, "$path error: $error")
        }
    }

    private fun generateParameters(
        context: Context,
        story: NewStory,
        messageIndex: Int? = null,
        time: Int? = null,
        eventId: String? = null,
        completion: Double? = null
    ): PublisherParams {
        // The timestamp is taken now in UTC and formatted with millisecond precision and a literal
        // Z suffix. Locale.US keeps the digits ASCII whatever the device locale.
        val utcTimeZone = TimeZone.getTimeZone("UTC")
        val c = Calendar.getInstance(utcTimeZone)
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        df.timeZone = utcTimeZone

        val timestamp = df.format(c.time)
        // Defaults to "en" both when the key is absent and when the stored value is null.
        val language = preferences.getString("language", "en") ?: "en"


        val publisherStory = PublisherStory(
            episodeIndex = story.episodeIndex,
            seriesId = story.seriesId,
            storyId = story.id,
            language = language
        )

        val featureTests = ABTest.getFeatureTestsArray()

        // Get all ABTests and mark the one used by this user separately
        // (Insight test)
        var testedInsights: ArrayList<Test>? = ArrayList()
        // The currently displayed insight test is flagged true; previously shown ones, read in the
        // loop below, are flagged false.
        val displayedInsightTest: String? =
            preferences.getString("InsightTest", null)
        if (displayedInsightTest != null) {
            testedInsights?.add(
                Test(
                    TestType.INSIGHT.type,
                    displayedInsightTest,
                    true
                )
            )
        }

        var keepLookingForInsightTests = true
        var insightTestIndex = 0
        // Reads inactiveInsightTest_0, _1 and so on, and stops at the first missing key. With _0
        // and _1 set and _2 absent, two inactive tests are added, and a gap hides any later keys.
        while (keepLookingForInsightTests) {
            val inactiveInsightTest = preferences.getString(
                "inactiveInsightTest_" + insightTestIndex,
                null
            )
            if (inactiveInsightTest == null) {
                keepLookingForInsightTests = false
            } else {
                Log.d(TAG, "add inactive insight $inactiveInsightTest")
                testedInsights?.add(
                    Test(
                        TestType.INSIGHT.type,
                        inactiveInsightTest,
                        false
                    )
                )
                insightTestIndex++
            }
            Log.d(TAG, "keepLookingInsight")
        }

        // (Content test)
        var contentTests: ArrayList<Test>? = ArrayList()
        val displayedContentTest: String? =
            preferences.getString("StoryTestUID_scary", null)
        if (displayedContentTest != null) {
            contentTests?.add(
                Test(
                    TestType.CONTENT.type,
                    displayedContentTest,
                    true
                )
            )
        }

        var keepLookingForContentTests = true
        var contentTestIndex = 0
        // Same contiguous-key scan over inactiveContentTest_N; the entries found here are appended
        // to testedInsights.
        while (keepLookingForContentTests) {
            val inactiveContentTest = preferences.getString(
                "inactiveContentTest_" + contentTestIndex,
                null
            )
            if (inactiveContentTest == null) {
                keepLookingForContentTests = false
            } else {
                Log.d(TAG, "add inactive content $inactiveContentTest")
                testedInsights?.add(
                    Test(
                        TestType.CONTENT.type,
                        inactiveContentTest,
                        false
                    )
                )
                contentTestIndex++
            }
            Log.d(TAG, "keepLookingContent")
        }
        // Tests are only attached when there are feature tests
        if (featureTests.isEmpty()) {
            testedInsights = null
        }
        if (testedInsights != null) {
            // The final order is feature tests, then insight entries, then content entries, and
            // featureTests is extended in place.
            featureTests.addAll(testedInsights)
        }
        if (featureTests.isEmpty()) {
            contentTests = null
        }
        if (contentTests != null) {
            featureTests.addAll(contentTests)
        }

        // Country code and install date come from helpers that take the context, which is why
        // every track method needs one.
        val user = PublisherUser(
            preferences.getString("userObjectId", null) ?: "",
            "hooked",
            featureTests,
            language,
            MiscHelper.getCountryCode(context),
            ConfigHelper.getInstallDateZ(
                context
            )
        )
        // A random UUID is used unless the caller passed an id, so only video-watched events carry
        // a repeatable id.
        return PublisherParams(
            eventId ?: UUID.randomUUID().toString(),
            timestamp,

            time,

            completion, // 0 - 1 (nullable)

            messageIndex,

            publisherStory,
            user
        )
    }

    @Suppress("SameParameterValue")
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so padStart
        // restores all 32 hex digits. A digest starting with byte 0x0a would otherwise print only
        // 31.
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
    }
}
