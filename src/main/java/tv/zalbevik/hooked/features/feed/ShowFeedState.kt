/*
 * A feed state pairing a mutable list of stories with a genre.
 */
package tv.zalbevik.hooked.features.feed

import java.util.ArrayList

import tv.zalbevik.hooked.core.network.NewStory

data class ShowFeedState(
    val stories: ArrayList<NewStory>,
    val genre: Genre
) : FeedState()
