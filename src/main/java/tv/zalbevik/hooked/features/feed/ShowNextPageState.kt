/*
 * A feed state holding only a mutable story list, with no genre.
 */
package tv.zalbevik.hooked.features.feed

import java.util.ArrayList

import tv.zalbevik.hooked.core.network.NewStory

data class ShowNextPageState(
        val stories: ArrayList<NewStory>
) : FeedState()
