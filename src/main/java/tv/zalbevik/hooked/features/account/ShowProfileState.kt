/*
 * Profile state for the main account view: the continue and again story lists are always present,
 * while later stories and conversations may be null.
 */
package tv.zalbevik.hooked.features.account

import tv.zalbevik.hooked.core.network.Conversation
import tv.zalbevik.hooked.models.Story

data class ShowProfileState(
        val continueStories: List<Story>,
        val laterStories: List<Story>?,
        val againStories: List<Story>,
        val conversations: List<Conversation>?
) : ProfileState()
