/*
 * Feed state holding a row position, its story and the message number to resume from.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.core.network.NewStory

data class ResumeTextWithoutAudio(val position: Int, val story: NewStory, val currentMessageNumber: Int) : FeedState()
