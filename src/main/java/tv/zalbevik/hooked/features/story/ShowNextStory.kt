/*
 * Story state that bundles a NavigationContext, a NewStory, a goToReader flag and a nullable
 * sectionId.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.NavigationContext
import tv.zalbevik.hooked.core.network.NewStory

data class ShowNextStory(
    val navigationContext: NavigationContext,
    val story: NewStory,
    val goToReader: Boolean,
    val sectionId: String?
) : StoryState()
