/*
 * Declares the Retrofit HTTP interface the app calls, grouped into user, search, feed, story,
 * authentication, library, chatbot and miscellaneous requests. Most calls go to REST paths under
 * /api/app/v4 and take path segments and query parameters. The /parse/functions calls are always
 * POST, and most of them send a params body and answer in a ParseResponse wrapper. Each method
 * returns an RxJava Single, Observable or Completable, so no request is sent until a caller
 * subscribes.
 */
package tv.zalbevik.hooked.core.network

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import tv.zalbevik.hooked.features.authentication.CreateInstallationPayload
import tv.zalbevik.hooked.features.authentication.CreateUserPayload
import tv.zalbevik.hooked.features.authentication.InstallationResponse
import tv.zalbevik.hooked.features.authentication.SubscriptionStatus
import tv.zalbevik.hooked.features.authentication.UpdateInstallationPayload
import tv.zalbevik.hooked.features.authentication.UpdateUserPayload
import tv.zalbevik.hooked.features.authentication.UserResponse
import tv.zalbevik.hooked.features.paywall.IAPReceipt

/**
 * Retrofit builds the implementation from these annotations, and a path that begins with a slash
 * resolves against the host root of the base URL. A call typed with a bare model fails its stream
 * with an HTTP error on a non-2xx status. authWithFacebook and getChatbotConversation instead
 * return Response, so their callers read the status and headers themselves.
 */
interface HookedService {
    // =============================================================================================
    // User
    // =============================================================================================
    @GET("/api/app/v4/configuration")
    fun getConfigurations(@Query("applicationId") appleId: String = "tv.zalbevik.hooked"): Single<ConfigResponse>

    /**
     * Takes no arguments, so the result is whatever subscription state the server reports for this
     * request.
     */
    @GET("/api/app/v4/subscription/status")
    fun getSubscriptionStatus(): Single<SubscriptionStatus>

    /**
     * Called with no arguments, it sends applicationId=tv.zalbevik.hooked and platform=android as
     * query parameters.
     */
    @GET(" /api/app/v4/split-test")
    fun getSplitTests(@Query("applicationId") appleId: String = "tv.zalbevik.hooked", @Query("platform") platform: String = "android"): Single<SplitTestsResponse>

    /**
     * The reply is parsed as Any, so callers get no typed result and can rely only on success or
     * error.
     */
    @PUT("/api/app/v4/user/split-tests")
    fun putSplitTests(@Body params: PutSplitTestsParams): Single<Any>

    /**
     * GET and PUT share the /user/me path to read and update the current user, and both decode a
     * UserResponse.
     */
    @GET("/api/app/v4/user/me")
    fun retrieveUser(): Single<UserResponse>

    @PUT("/api/app/v4/user/me")
    fun updateUser(@Body payload: UpdateUserPayload): Single<UserResponse>

    /**
     * Creates a user from the payload and returns the same UserResponse shape as retrieveUser.
     */
    @POST("/api/app/v4/user")
    fun createAnonymousUser(@Body payload: CreateUserPayload): Single<UserResponse>

    @POST("/api/app/v4/user/installation")
    fun createInstallation(@Body payload: CreateInstallationPayload): Single<InstallationResponse>

    /**
     * This call and updateInstallation name one installation by id in the URL path, and Retrofit
     * URL-encodes that value because encoded is left false.
     */
    @GET("/api/app/v4/user/installation/{installationId}")
    fun retrieveInstallation(@Path("installationId") installationId: String): Single<InstallationResponse>

    /**
     * PUT sends the whole UpdateInstallationPayload body for the installation named in the path.
     */
    @PUT("/api/app/v4/user/installation/{installationId}")
    fun updateInstallation(@Path("installationId") installationId: String, @Body payload: UpdateInstallationPayload): Single<InstallationResponse>

    // =============================================================================================
    // Search
    // =============================================================================================
    @GET("/api/app/v4/search/story/{language}")
    fun searchInput(@Path("language") language: String, @Query("input") input: String): Observable<GenreSearchResponse>

    /**
     * Suggestions are keyed only by language, with no input text.
     */
    @GET("/api/app/v4/search/story/{language}/suggestions")
    fun getSearchSuggestions(@Path("language") language: String): Observable<SearchSuggestionsResponse>

    /**
     * The genre argument fills the {genreId} path segment, and the result type matches
     * searchInput.
     */
    @GET("/api/app/v4/search/story/{language}/genre/{genreId}")
    fun searchGenre(@Path("language") language: String, @Path("genreId") genre: String): Observable<GenreSearchResponse>

    // =============================================================================================
    // Feed
    // =============================================================================================

    @GET("/api/app/v4/discover/story/{language}/android/tv.zalbevik.hooked")
    fun getDiscover(@Path("language") language: String): Observable<DiscoverResponse>

    /**
     * lastStoryId defaults to null and Retrofit drops a null query parameter, so a call without it
     * sends no lastStoryId. Passing a story id adds ?lastStoryId= with that value.
     */
    @GET("/api/app/v4/feed/story/channel/{language}/{code}")
    fun getChannelFeed(@Path("language") language: String, @Path("code") code: String, @Query("lastStoryId") lastStoryId: String? = null): Observable<ChannelFeedResponse>

    /**
     * Follows the same lastStoryId rule as getChannelFeed, but for new stories and with no channel
     * code.
     */
    @GET("/api/app/v4/feed/story/new/{language}")
    fun getNewStories(@Path("language") language: String, @Query("lastStoryId") lastStoryId: String? = null): Observable<ChannelFeedResponse>

    /**
     * This call and the three below all require a story id and all decode ChannelNextResponse.
     * They differ in what gives the context: a channel, the new-stories list, a discover section,
     * or nothing.
     */
    @GET("/api/app/v4/feed/story/channel/{language}/{code}/next")
    fun getNextChannelStory(@Path("language") language: String, @Path("code") code: String, @Query("previousStoryId") previousStoryId: String): Observable<ChannelNextResponse>

    @GET("/api/app/v4/feed/story/new/{language}/next")
    fun getNextNewStory(@Path("language") language: String, @Query("previousStoryId") previousStoryId: String): Observable<ChannelNextResponse>

    @GET("/api/app/v4/discover/story/section/{sectionId}/next")
    fun getNextDiscoverStory(@Path("sectionId") sectionId: String, @Query("previousStoryId") previousStoryId: String): Observable<ChannelNextResponse>

    /**
     * Sends only the story id in the path, with no language, channel or section.
     */
    @GET("/api/app/v4/feed/story/{storyId}/next")
    fun getNextNoContext(@Path("storyId") storyId: String): Observable<ChannelNextResponse>

    /**
     * All three parameters are required. lastVideoTitleId is sent under the query name
     * lastStoryId, and limit is sent as a number.
     */
    @GET("/api/app/v4/discover/story/section/{sectionId}")
    fun getAllDiscover(
        @Path("sectionId") sectionId: String,
        @Query("lastStoryId") lastVideoTitleId: String,
        @Query("limit") limit: Int,
    ): Observable<SeeAllDiscoverResponse>

    // =============================================================================================
    // Story
    // =============================================================================================

    @GET("/api/app/v4/story/series/{seriesId}/episodes")
    fun retrieveEpisodes(@Path("seriesId") seriesId: String): Observable<ChannelFeedResponse>

    /**
     * Looks a story up by UID, while getStoryById below does the same by id; both decode
     * StoryResponse.
     */
    @GET("/api/app/v4/story/uid/{storyUID}")
    fun getStory(@Path("storyUID") storyUID: String): Observable<StoryResponse>

    @GET("/api/app/v4/story/{storyId}")
    fun getStoryById(@Path("storyId") storyId: String): Observable<StoryResponse>

    /**
     * Returns an InsightResponse, which wraps one NewStory rather than a StoryResponse.
     */
    @GET("/api/app/v4/split-test/insight/{uid}")
    fun getInsightTestStory(@Path("uid") uid: String): Single<InsightResponse>

    /**
     * Both the series id and the current episode's id go in the path.
     */
    @GET("/api/app/v4/story/series/{seriesId}/episode/{storyId}/next")
    fun getNextEpisode(@Path("seriesId") seriesId: String, @Path("storyId") storyId: String): Observable<ChannelNextResponse>

    @GET("/api/app/v4/story/{storyId}/messages")
    fun getMessages(@Path("storyId") storyId: String): Observable<MessageResult>

    // =============================================================================================
    // Authentication
    // =============================================================================================
    @POST("/api/app/v4/auth/login/facebook")
    fun authWithFacebook(@Body params: FacebookAuthParams): Observable<Response<LoginResponse>>

    @POST("/api/app/v4/auth/register/facebook")
    fun authRegisterFacebook(@Body params: RegisterFBParams): Observable<UserResponse>

    /**
     * Unlike authWithFacebook, the body is decoded straight into LoginResponse, so a non-2xx
     * status reaches the subscriber as an error rather than as a Response.
     */
    @POST("/api/app/v4/auth/login/email")
    fun authWithEmail(@Body params: EmailAuthParams): Observable<LoginResponse>

    /**
     * Registration returns a UserResponse, not the session token that LoginResponse carries.
     */
    @POST("/api/app/v4/auth/register/email")
    fun authRegister(@Body params: RegisterParams): Observable<UserResponse>

    @POST("/api/app/v4/auth/verify/email")
    fun authVerifyEmail(@Body params: VerifyEmailParams): Observable<VerifyEmailResult>

    /**
     * Sends no body, and the reply is parsed as Any.
     */
    @POST("/api/app/v4/auth/logout")
    fun logOut(): Single<Any>

    @POST("/api/app/v4/auth/password/reset")
    fun resetPassword(@Body params: ResetParams): Observable<SimpleResult>

    /**
     * Goes through a /parse/functions endpoint, like the library calls below, rather than the
     * /api/app/v4 routes.
     */
    @POST("/parse/functions/redeem_superhoot_invitation")
    fun redeemSuperhootInvitation(@Body params: RedeemParams): Single<Any>

    // =============================================================================================
    // Library, Watch Later
    // =============================================================================================

    @POST("/parse/functions/user_library_v2_saved_stories")
    fun getWatchLater(@Body params: LibraryParams): Observable<ParseResponse<SearchResult>>

    @POST("/parse/functions/retrieve_currently_reading_stories")
    fun getCurrentlyReading(@Body params: CurrentlyReadingParams): Observable<ParseResponse<SearchResult>>

    /**
     * getWatchLater and getLibrary both send a LibraryParams body with limit, userId and skip.
     */
    @POST("/parse/functions/retrieve_user_library")
    fun getLibrary(@Body params: LibraryParams): Observable<ParseResponse<SearchResult>>

    @POST("/parse/functions/feed_v2_channel_next_unread_stories")
    fun getNextUnreadStories(@Body params: NextUnreadStoriesParams): Observable<ParseResponse<FeedStoriesResult>>

    /**
     * Save and unsave post the same ForLaterParams body, so only the function name in the path
     * decides which one happens.
     */
    @POST("/parse/functions/user_library_v2_save_story")
    fun saveForLater(@Body params: ForLaterParams): Observable<ParseResponse<SimpleResult>>

    @POST("/parse/functions/user_library_v2_unsave_story")
    fun unSaveForLater(@Body params: ForLaterParams): Observable<ParseResponse<SimpleResult>>

    // =============================================================================================
    // Chatbot
    // =============================================================================================

    @GET("/api/chatbot/v1/story/{storyId}")
    fun getChatbotConversation(@Path("storyId") storyId: String): Observable<Response<ChatbotResponse>>

    /**
     * Returns the decoded body directly, so unlike getChatbotConversation a non-2xx status errors
     * the stream.
     */
    @GET("/api/chatbot/v1/conversations")
    fun getAllChatbotConversations(): Observable<ChatbotConversationsResponse>

    // =============================================================================================
    // Other
    // =============================================================================================

    @POST("/parse/functions/markStoryAsRead")
    fun markStoryAsRead(@Body params: MarkStoryParams): Completable

    /**
     * Posts with no body, and the reply is parsed as Any.
     */
    @POST("/parse/functions/extend_session")
    fun extendSession(): Single<Any>

    /**
     * As with markStoryAsRead, the Completable ignores any response body and signals only
     * completion or error.
     */
    @POST("/parse/functions/upload_android_receipt")
    fun uploadReceipt(@Body params: IAPReceipt): Completable
}
