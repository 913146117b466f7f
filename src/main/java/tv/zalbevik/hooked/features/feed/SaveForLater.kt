/*
 * A feed intent carrying one story and its integer position.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class SaveForLater(val position: Int, val story: NewStory) : FeedIntent()
