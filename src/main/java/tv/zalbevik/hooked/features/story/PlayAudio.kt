/*
 * StoryState that pairs a NewStory with a Long seek position for audio playback.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.network.NewStory

/**
 * seekTo is a raw Long whose unit is set by whoever creates and reads this state.
 */
data class PlayAudio(val story: NewStory, val seekTo: Long) : StoryState()
