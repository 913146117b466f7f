/*
 * A feed state pairing one story with an integer position.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class ShowSaved(val story: NewStory, val position: Int) : FeedState()
