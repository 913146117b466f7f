/*
 * Story state pairing a NewStory with a StoryStylesheet, and it keeps the data class's generated
 * toString.
 */
package tv.zalbevik.hooked.features.story

import com.solbemex.storystylesheet.StoryStylesheet
import tv.zalbevik.hooked.core.network.NewStory

data class ShowTitleViewState(val story: NewStory, val styleSheet: StoryStylesheet) : StoryState()
