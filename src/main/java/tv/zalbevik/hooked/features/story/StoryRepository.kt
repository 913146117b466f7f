package tv.zalbevik.hooked.features.story

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.common.code
import tv.zalbevik.hooked.core.common.getSupportedLanguage
import tv.zalbevik.hooked.core.network.ChatbotResponse
import tv.zalbevik.hooked.core.network.HookedService
import tv.zalbevik.hooked.core.network.MarkStoryParams
import tv.zalbevik.hooked.models.Message
import tv.zalbevik.hooked.core.network.NewStory
import tv.zalbevik.hooked.core.network.NextUnreadStoriesParams
import tv.zalbevik.hooked.features.feed.Genre
import tv.zalbevik.hooked.helpers.ConfigHelper

private const val CURRENT_STORY_ID = "currentStoryId"

/**
 * The stories the reader opens: one by uid or id, its messages, and the story after it, which
 * depends on where the reader came from.
 */
class StoryRepository(
    private val service: HookedService,
    private val preferences: SharedPreferences,
    private val context: Context
) {

    fun getStoryByUID(uid: String): Observable<NewStory> =
        service.getStory(uid).map { it.story }.subscribeOn(Schedulers.io())

    fun getStoryById(id: String): Observable<NewStory> =
        service.getStoryById(id).map { it.story }.subscribeOn(Schedulers.io())

    /** The story last opened, or else the first one of the default channel. */
    fun getStoryWithoutId(): Observable<NewStory> {
        val currentStoryId = preferences.getString(CURRENT_STORY_ID, null)
        return if (currentStoryId != null) {
            getStoryById(currentStoryId)
        } else {
            service.getChannelFeed(preferences.getSupportedLanguage(), ConfigHelper.getDefaultChannel(context))
                .map { it.stories.first() }
                .subscribeOn(Schedulers.io())
        }
    }

    fun setCurrentStoryId(id: String) {
        preferences.edit().putString(CURRENT_STORY_ID, id).apply()
    }

    fun getMessagesForStory(story: NewStory): Observable<List<Message>> =
        service.getMessages(story.id).map { it.messages }.subscribeOn(Schedulers.io())

    fun getNextEpisode(story: NewStory): Observable<NewStory> =
        service.getNextEpisode(story.seriesId, story.id).map { it.story }.subscribeOn(Schedulers.io())

    /**
     * After a discover section, the next story of that section; after a channel, the next of that
     * channel (the deeplink's channel and language first); otherwise the server's pick.
     */
    fun getNextStory(
        navigationContext: NavigationContext,
        story: NewStory,
        abTestStoryUID: String?,
        channel: String?,
        language: String?,
        sectionId: String?
    ): Observable<NewStory> {
        val storyLanguage = language ?: preferences.getSupportedLanguage()
        val next = when {
            navigationContext == NavigationContext.DISCOVER && sectionId != null ->
                service.getNextDiscoverStory(sectionId, story.id)
            navigationContext == NavigationContext.CHANNEL -> {
                val channelCode = channel ?: code
                if (channelCode == Genre.NEW.code) {
                    service.getNextNewStory(storyLanguage, story.id)
                } else {
                    service.getNextChannelStory(storyLanguage, channelCode, story.id)
                }
            }
            else -> service.getNextNoContext(story.id)
        }
        return next.map { it.story }.subscribeOn(Schedulers.io())
    }

    fun markStoryAsRead(objectId: String): Completable =
        service.markStoryAsRead(MarkStoryParams(objectId)).subscribeOn(Schedulers.io())

    fun getChatbot(story: NewStory): Observable<Response<ChatbotResponse>> =
        service.getChatbotConversation(story.id).subscribeOn(Schedulers.io())

    /** The first story of the default channel that the user has not read after this one. */
    fun getNextUnreadStories(storyUID: String): Observable<NewStory> {
        val params = NextUnreadStoriesParams(
            code = ConfigHelper.getDefaultChannel(context),
            language = preferences.getSupportedLanguage(),
            currentStoryUID = storyUID,
            numberOfStories = 1
        )
        return service.getNextUnreadStories(params).map { it.result.stories.first() }.subscribeOn(Schedulers.io())
    }
}
