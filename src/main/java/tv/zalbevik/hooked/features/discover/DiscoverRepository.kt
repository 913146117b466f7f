/*
 * Fetches the discover screen's data. Search, genre results, discover sections, paged see-all
 * lists and search suggestions come from HookedService, while channel stories come from a Parse
 * cloud function. Most calls pass the supported language read from SharedPreferences. Every
 * Observable is subscribed on the IO scheduler, so the request runs off the subscriber's thread.
 */
package tv.zalbevik.hooked.features.discover

import android.content.SharedPreferences

import com.parse.ParseCloud
import com.parse.ParseObject
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import tv.zalbevik.hooked.core.common.getSupportedLanguage
import tv.zalbevik.hooked.core.network.DiscoverResponse
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.SearchSuggestionsResponse
import tv.zalbevik.hooked.core.network.SeeAllDiscoverResponse
import tv.zalbevik.hooked.models.Story

class DiscoverRepository(private val service: HookedService,
                         private val preferences: SharedPreferences) {

    /**
     * Returns only the story list from the response, not the rest of it.
     */
    fun search(input: String): Observable<ArrayList<NewStory>> =
            service.searchInput(preferences.getSupportedLanguage(), input)
                    .map { it.stories }
                    .subscribeOn(Schedulers.io())

    fun searchGenre(genre: String): Observable<ArrayList<NewStory>> =
            service.searchGenre(preferences.getSupportedLanguage(), genre)
                    .map { it.stories }
                    .subscribeOn(Schedulers.io())

    fun getDiscover(): Observable<DiscoverResponse> =
            service.getDiscover(preferences.getSupportedLanguage())
                    .subscribeOn(Schedulers.io())

    /**
     * The first page of a section uses an empty lastId and a page size of 25. getNextAllDiscover
     * continues after a given lastId with the same size.
     */
    fun getAllDiscover(sectionId: String): Observable<SeeAllDiscoverResponse> =
            service.getAllDiscover(sectionId, "", 25)
                    .subscribeOn(Schedulers.io())

    fun getNextAllDiscover(sectionId: String, lastId: String):
            Observable<SeeAllDiscoverResponse> =
            service.getAllDiscover(sectionId, lastId, 25)
                    .subscribeOn(Schedulers.io())

    /**
     * The old discover grid's page of a channel: the Parse home feed of its stories after the
     * first [offset], 10 at a time.
     */
    fun getChannelStories(channel: Channel, offset: Int): Observable<ArrayList<Story>> =
            Observable.fromCallable {
                // offset is sent as ordinalInBatch with a limit of 10, so offset 20 asks for
                // stories 21 to 30. The callable wraps the blocking callFunction so that it runs
                // on the IO scheduler.
                val params = hashMapOf("channelUID" to channel.code, "language" to preferences.getSupportedLanguage(),
                        "pageSpecification" to hashMapOf("ordinalInBatch" to offset, "limit" to 10))
                // The casts run inside fromCallable, so a reply missing storyCovers or with a
                // differently shaped entry reaches subscribers as an error instead of crashing.
                val covers = ParseCloud.callFunction<Map<String, Any>>("retrieveAnonymousHomeFeed", params)["storyCovers"] as List<*>
                // Each cover's story is wrapped and tagged with the channel code it was fetched
                // for.
                ArrayList(covers.map { Story((it as Map<*, *>)["story"] as ParseObject).apply { setChannelId(channel.code) } })
            }.subscribeOn(Schedulers.io())

    fun getSearchSuggestions(): Observable<SearchSuggestionsResponse> =
            service.getSearchSuggestions(preferences.getSupportedLanguage())
                    .subscribeOn(Schedulers.io())
}
