/*
 * Profile state that carries the full list of stories for one library type.
 */
package tv.zalbevik.hooked.features.account

import tv.zalbevik.hooked.models.Story

data class ShowAllStories(
    val type: LibraryType,
    val stories: List<Story>
) : ProfileState()
