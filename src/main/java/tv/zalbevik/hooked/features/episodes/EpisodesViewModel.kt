/*
 * Turns each episodes intent into a stream of states: an InitialiseEpisodes request first emits
 * LoadingState, then one ShowEpisodes per repository result, or EpisodesErrorState if the
 * repository stream fails.
 */
package tv.zalbevik.hooked.features.episodes

import io.reactivex.Observable

import tv.zalbevik.hooked.core.IModel

class EpisodesViewModel(
    private val repository: EpisodesRepository
) : IModel<EpisodesIntent, EpisodesState>() {
    override fun Observable<EpisodesIntent>.intentToViewState(): Observable<EpisodesState> =
        flatMap<EpisodesState> { intent->
            when(intent){
                is InitialiseEpisodes->{
                    repository.retrieveEpisodes(intent.seriesIdentifier)
                        .map<EpisodesState> { seasons ->
                            ShowEpisodes(intent.currentUid, seasons, intent.seasonIndex)
                        }
                        .startWith(LoadingState)
                        .onErrorReturn {
                            EpisodesErrorState
                        }
                }
            }

        }

}
