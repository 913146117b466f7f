/*
 * A feed state with the same story-and-position shape as ShowSaved.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class ShowUnSaved(val story: NewStory, val position: Int) : FeedState()
