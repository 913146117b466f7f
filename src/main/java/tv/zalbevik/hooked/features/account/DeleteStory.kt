/*
 * ProfileIntent value carrying a story, its LibraryType and a fromBrowse flag that defaults to
 * false.
 */
package tv.zalbevik.hooked.features.account

import tv.zalbevik.hooked.models.Story

data class DeleteStory(
    val story: Story,
    val type: LibraryType,
    val fromBrowse: Boolean = false
) : ProfileIntent()
