/*
 * Turns discover intents into a stream of states. Each intent is flatMapped into either one
 * immediate state or a repository call mapped into a result state, which usually starts with a
 * loading state. State is kept across intents in reachEndOfResults for see-all paging, and in the
 * channel and loaded-story count for the channel grid. Because flatMap merges inner streams,
 * responses from overlapping requests can arrive in any order, so the grid paging code checks for
 * stale results before applying them.
 */
package tv.zalbevik.hooked.features.discover

import io.reactivex.Observable
import tv.zalbevik.hooked.core.IModel
import tv.zalbevik.hooked.helpers.UserHelper

class DiscoverViewModel(private val repository: DiscoverRepository): IModel<DiscoverIntent, DiscoverState>() {
    /**
     * Becomes true when a Paginate response has no stories, and only InitializeSeeAll resets it to
     * false.
     */
    private var reachEndOfResults = false
    /** The old discover grid's channel, and how many of its stories the grid holds. */
    private var channel = Channel.ZALBEVIK_CHANNEL
    private var channelStoryCount = 0

    override fun Observable<DiscoverIntent>.intentToViewState(): Observable<DiscoverState> {
        // flatMap runs inner streams concurrently, so a later intent's state can be emitted before
        // an earlier one finishes.
        return flatMap<DiscoverState> { when (it) {
            is Initialize -> this@DiscoverViewModel.repository.getDiscover().map { ShowDiscover(it.discover.sections) as DiscoverState }.startWith(Loading)
            is SearchKeyword -> this@DiscoverViewModel.repository.search(it.keyword).map { results -> ShowSearchResults(results, it.keyword) as DiscoverState }.startWith(Loading)
            is RemoveSearchResults -> Observable.just(HideSearchResults)
            is ClickGenre -> Observable.just(OpenSearchGenre(it.genreName, it.genreId))
            is SelectStory -> Observable.just(OpenStory(it.story, it.section, it.layout))
            is SelectStoryFromSearch -> Observable.just(OpenStoryFromSearch(it.story, it.terms))
            is SeeAllSelectStory -> Observable.just(SeeAllOpenStory(it.story, it.sectionId, it.sectionTitle, it.layout))
            is SeeAllSelectStoryFromGenre -> Observable.just(SeeAllOpenStoryFromGenre(it.story, it.genre))
            is SeeAllSelectStoryFromSearch -> Observable.just(SeeAllOpenStoryFromSearch(it.story, it.terms))
            is ClickSeeAll -> Observable.just(OpenSeeAll(it.sectionTitle, it.sectionId, it.layout))
            is Paginate -> {
                // Once the end is reached, Paginate emits Ignore without calling the repository.
                if (reachEndOfResults) {
                    Observable.just(Ignore as DiscoverState)
                } else {
                    this@DiscoverViewModel.repository.getNextAllDiscover(it.sectionId, it.lastStoryId).map {
                        if (it.stories.isNotEmpty()) {
                            ShowNextStories(it.stories) as DiscoverState
                        } else {
                            // This side effect runs inside map, so it happens only when the empty
                            // response arrives.
                            reachEndOfResults = true
                            Ignore
                        }
                    }.startWith(SeeAllLoading)
                }
            }

            is InitializeSeeAll -> {
                // Resets the end flag so a newly opened see-all section can page again, even if
                // the previous section ran out.
                reachEndOfResults = false
                this@DiscoverViewModel.repository.getAllDiscover(it.sectionId).map { response -> ShowSeeAllStories(it.sectionId, it.sectionTitle, response.stories, it.layout) as DiscoverState }.startWith(SeeAllLoading)
            }
            is InitializeGenreResults -> this@DiscoverViewModel.repository.searchGenre(it.genreId).map { results -> ShowSeeAllStories("", it.genreName, results, null) as DiscoverState }.startWith(SeeAllLoading)
            is ClickSearchBar -> this@DiscoverViewModel.repository.getSearchSuggestions().map { ShowSearchSuggestions(it.popularSearches, it.genres) as DiscoverState }.startWith(Loading)


            is ExitDiscover -> Observable.just(Ignore)

            // The old DiscoverActivity's grid: a channel's stories, a page at a time.
            is InitializeDiscover, is ChangeLanguage -> channelFeed(channel)
            is ChangeDiscoverGenre -> channelFeed(it.channel)
            is NextPageDiscover -> {
                // Channel and offset are captured when the request starts, so the response can be
                // compared against the state at that time.
                val requestChannel = channel
                val requestOffset = channelStoryCount
                // Example: the count is 20 and two NextPageDiscover intents both request offset
                // 20. The first 20-story response raises the count to 40, so the second sees 40 ≠
                // 20 and becomes Ignore. A channel switch made meanwhile also drops the response.
                this@DiscoverViewModel.repository.getChannelStories(requestChannel, requestOffset).map { stories ->
                    if (channel != requestChannel || channelStoryCount != requestOffset) {
                        Ignore as DiscoverState
                    } else {
                        // The count grows by the page size, so the next request's offset equals
                        // the number of stories already shown.
                        channelStoryCount += stories.size
                        ShowNextPageState(stories) as DiscoverState
                    }
                }.onErrorReturnItem(DiscoverErrorState)
            }
            is SelectCoverStory -> Observable.just(OpenStoryState(it.story))
            is ClickSmiley -> Observable.just(if (UserHelper.isUserRegisterComplete()) OpenProfileState else OpenSignInState)
            is CloseChannels -> Observable.just(CloseChannelsState)
        } }
    }

    /**
     * Fetches a channel from offset 0 and emits DiscoverLoadingState first. Channel and count are
     * replaced only on success, inside map. A failure emits DiscoverErrorState and leaves the
     * previous channel and count, so paging continues on the old channel.
     */
    private fun channelFeed(newChannel: Channel): Observable<DiscoverState> =
        repository.getChannelStories(newChannel, 0).map { stories ->
            channel = newChannel
            channelStoryCount = stories.size
            DiscoverShowFeedState(stories, newChannel) as DiscoverState
        }.onErrorReturnItem(DiscoverErrorState).startWith(DiscoverLoadingState)
}
