/*
 * A DiscoverState carrying stories and their channel; copy() shares the same mutable list.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.models.Story

data class DiscoverShowFeedState(val stories: ArrayList<Story>, val channel: Channel) : DiscoverState()
