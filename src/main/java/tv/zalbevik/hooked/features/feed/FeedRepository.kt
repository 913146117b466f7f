/*
 * Fetches feed pages, story messages and save-for-later changes from HookedService as RxJava
 * observables subscribed on the io scheduler. Each call reads the language from preferences. The
 * genre feed and the new-stories feed share one cursor field: each successful page stores the id
 * of its last story, and the next-page methods send that id back. A first page must load before
 * the next-page calls are used, and switching between the two feeds makes one continue from the
 * other's cursor.
 */
package tv.zalbevik.hooked.features.feed

import android.content.Context
import android.content.SharedPreferences

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import tv.zalbevik.hooked.core.common.getSupportedLanguage
import tv.zalbevik.hooked.core.network.ForLaterParams
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.ParseResponse
import tv.zalbevik.hooked.core.network.SimpleResult
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Message

class FeedRepository(
    private val service: HookedService,
    private val preferences: SharedPreferences,
    private val context: Context
) {
    /**
     * Id of the last story in the latest page from either feed, or null until a page arrives. It
     * is written inside map, so on the io thread.
     */
    private var last: String? = null

    /**
     * Starts the genre's feed at its first page by sending a null cursor; the default channel is
     * used only for the test-story lookup.
     */
    fun getFeed(channel: Genre): Observable<ArrayList<NewStory>> {
        val channelCode = ConfigHelper.getDefaultChannel(context)
        val language = preferences.getSupportedLanguage()
        val storyId = getTestStoryUid(channelCode, language)

        return getStoriesForChannel(
            language,
            channel.code,
            null
        )
    }

    /**
     * Continues the genre feed after the stored cursor; if no page has loaded yet, null is sent
     * and the first page comes back.
     */
    fun getNextPage(channel: Genre): Observable<ArrayList<NewStory>> {
        val language = preferences.getSupportedLanguage()

        return getStoriesForChannel(language, channel.code, last)
    }

    fun getNextNewPage(): Observable<ArrayList<NewStory>> {
        return getNewStories(last)
    }

    /**
     * Emits only the story's message list and logs any error before passing it on.
     */
    fun getMessagesForStory(story: NewStory): Observable<List<Message>> {
        return service.getMessages(story.id)
            .doOnError { MiscHelper.debug("getMessagesForStory $it") }
            .map { it.messages }
            .subscribeOn(Schedulers.io())
    }

    fun getNewStories(lastStoryId: String? = null): Observable<ArrayList<NewStory>> {
        val language = preferences.getSupportedLanguage()

        return service.getNewStories(language, lastStoryId)
            .map { parseResponse ->
                last = parseResponse.stories.last().id

                parseResponse.stories
            }
            .subscribeOn(Schedulers.io())
    }

    fun saveForLater(story: NewStory): Observable<ParseResponse<SimpleResult>> {
        val params = ForLaterParams(story.id)

        return service.saveForLater(params)
            .subscribeOn(Schedulers.io())
    }

    fun unSaveForLater(story: NewStory): Observable<ParseResponse<SimpleResult>> {
        val params = ForLaterParams(story.id)

        return service.unSaveForLater(params)
            .subscribeOn(Schedulers.io())
    }

    private fun getStoriesForChannel(
        language: String,
        channelCode: String,
        lastStoryId: String?
    ): Observable<ArrayList<NewStory>> {
        return service.getChannelFeed(language, channelCode, lastStoryId)
            .map { parseResponse ->
                last = parseResponse.stories.last().id

                parseResponse.stories
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Returns null unless the language is exactly "en" and the lowercased channel code matches
     * ZALBEVIK_CHANNEL's code. An unset preference also yields null.
     */
    private fun getTestStoryUid(channelCode: String, language: String): String? {
        if (!isEnglishLanguage(language)) {
            return null
        }

        return when (channelCode.toLowerCase()) {
            Genre.ZALBEVIK_CHANNEL.code -> {
                preferences.getString("StoryTestUID_scary", null)
            }
            else -> null
        }
    }

    private fun isEnglishLanguage(language: String): Boolean {
        return "en" == language
    }
}
