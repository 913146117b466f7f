/*
 * Turns a stream of profile intents into profile screen states with RxJava: flatMap gives each
 * intent its own observable and merges them, so results of overlapping intents can interleave.
 * Repository loads start with LoadingState and turn errors into empty lists or Ignore. Deletions
 * clear a story's keys in preferences before reloading one full list or the summary built by
 * initialize.
 */
package tv.zalbevik.hooked.features.account

import android.content.SharedPreferences
import android.util.Log
import io.reactivex.Observable
import tv.zalbevik.hooked.core.IModel

class ProfileViewModel(val repository: ProfileRepository,
                       val preferences: SharedPreferences
): IModel<ProfileIntent, ProfileState>() {
    override fun Observable<ProfileIntent>.intentToViewState(): Observable<ProfileState> {
       return flatMap<ProfileState> { intent ->
           when(intent) {
              is Initialize -> initialize()
              is ExitProfile -> Observable.just(Ignore)
              is SeeAll -> Observable.just(OpenBrowseScreen(intent.type))
               is Resume -> Observable.just(Refresh)
              is GetAllStories -> {
                  // Each list type loads up to 100 stories, and a failed load shows as an empty
                  // list rather than an error, so the stream keeps going.
                  when(intent.type) {
                      LibraryType.CONTINUE ->
                          repository.getCurrentlyReading(100)
                              .onErrorReturn { emptyList() }
                              .map { ShowAllStories(LibraryType.CONTINUE, it) as ProfileState }
                              .startWith(LoadingState)
                      LibraryType.WATCH_AGAIN ->
                          repository.getReadStories(100)
                              .onErrorReturn { emptyList() }
                              .map { ShowAllStories(LibraryType.WATCH_AGAIN, it) as ProfileState }
                              .startWith(LoadingState)
                      LibraryType.LATER ->
                          repository.getWatchLater(100)
                              .onErrorReturn { emptyList() }
                              .map { ShowAllStories(LibraryType.LATER, it) as ProfileState }
                              .startWith(LoadingState)
                  }
              }
              is DeleteStory -> {
                  // WATCH_AGAIN has no branch of its own and falls to the else case, which only
                  // emits Refresh.
                  when(intent.type) {
                      LibraryType.CONTINUE -> {
                          // Video and text stories keep their progress under different keys, so
                          // only the matching pair is removed, and each removal is committed
                          // synchronously before the reload starts.
                          if(intent.story.isVideoExists){
                              preferences.edit().remove("v-${intent.story.objectId}").commit()
                              preferences.edit().remove("v-${intent.story.objectId}_duration").commit()
                          }
                          else{
                              preferences.edit().remove("${intent.story.objectId}_currentMessage").commit()
                              preferences.edit().remove("${intent.story.objectId}_size").commit()
                          }
                          // fromBrowse picks what to redraw: the full continue list of the browse
                          // screen, or the five-item profile summary.
                          if (intent.fromBrowse) {
                              repository.getCurrentlyReading(100)
                                  .onErrorReturn { emptyList() }
                                  .map { ShowAllStories(LibraryType.CONTINUE, it) as ProfileState }
                                  .startWith(LoadingState)
                          } else {
                              initialize()
                          }
                      }
                      LibraryType.LATER -> {
                          // Preferences are cleared and the list reloaded only after
                          // unSaveForLater emits; errors from the removal or from the inner reload
                          // become Ignore, so a LoadingState already emitted may get no list after
                          // it.
                          repository.unSaveForLater(intent.story).flatMap {
                              preferences.edit().remove("${intent.story.uid}_saved").commit()
                              if (intent.fromBrowse) {
                                  repository.getWatchLater(100)
                                      .map {
                                          ShowAllStories(
                                              LibraryType.LATER,
                                              it
                                          ) as ProfileState
                                      }
                                      .startWith(LoadingState)
                              } else {
                                  initialize()
                              }
                          }.onErrorReturn { Ignore }
                      }
                      else -> Observable.just(Refresh)
                  }
              }
              is SelectStory -> Observable.just(OpenStory(intent.story))
           }
       }
    }

    /**
     * Builds the summary from three five-item story lists and the chat history; each list retries
     * twice, so three attempts, before falling back to empty, while conversations fall back with
     * no retry.
     */
    private fun initialize(): Observable<ProfileState> {
        val readStories = repository.getReadStories(5)
            .retry(2)
            .onErrorReturn { emptyList() }

        val laterStories = repository.getWatchLater(5)
            .retry(2)
            .onErrorReturn { emptyList() }

        val currentStories = repository.getCurrentlyReading(5)
            .retry(2)
            .onErrorReturn { emptyList() }

        val chatbotHistory = repository.getAllConversations()
            .onErrorReturn { emptyList() }

        // zip waits for one item from every source before emitting, pairing the nth items of each;
        // the state takes them as current, later, read, then conversations, not in declaration
        // order.
        return Observable.zip(readStories, laterStories, currentStories, chatbotHistory,
            { s1, s2, s3, s4 ->
                Log.d("Chatbot", "$s4")
                ShowProfileState(s3, s2, s1, s4) as ProfileState
            }).startWith(LoadingState)
            .doOnError { Log.d("Profile", "$it") }
    }
}
