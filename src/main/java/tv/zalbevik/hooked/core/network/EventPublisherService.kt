package tv.zalbevik.hooked.core.network

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The event-publication service. Each call posts one event; sendEvent resends a stored one to
 * its stored path.
 */
interface EventPublisherService {

    @POST("/story/started")
    fun trackStoryStarted(@Body params: PublisherParams): Completable

    @POST("/story/completed")
    fun trackStoryCompleted(@Body params: PublisherParams): Completable

    @POST("/story/paused")
    fun trackStoryPaused(@Body params: PublisherParams): Completable

    @POST("/story/unpaused")
    fun trackStoryUnpaused(@Body params: PublisherParams): Completable

    @POST("/video/watched")
    fun trackVideoWatched(@Body params: PublisherParams): Completable

    @POST
    fun sendEvent(@Url path: String, @Body params: PublisherParams): Completable
}
