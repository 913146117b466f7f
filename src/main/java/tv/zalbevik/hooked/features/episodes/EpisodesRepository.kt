/*
 * Fetches a series' episodes from HookedService and maps the response to its stories list.
 */
package tv.zalbevik.hooked.features.episodes

import android.util.Log
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.NewStory

class EpisodesRepository(private val service: HookedService) {


    /**
     * The work is subscribed on the io scheduler. doOnError only logs the error, so the error
     * still reaches subscribers.
     */
    fun retrieveEpisodes(seriesIdentifier: String): Observable<ArrayList<NewStory>> {
        return service.retrieveEpisodes(seriesIdentifier)
            .doOnError{
                Log.e("MVI", "error retrieveEpisodes $it")
            }
            .map{ result-> result.stories }
            .subscribeOn(Schedulers.io())
    }

}
