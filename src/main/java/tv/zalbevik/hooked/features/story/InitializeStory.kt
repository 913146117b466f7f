/*
 * A StoryIntent data class that bundles the values a story starts from. Callers must pass the
 * first seven arguments, while autoRead, withAudio, isPreviousPortrait and sectionId default to
 * false or null.
 */
package tv.zalbevik.hooked.features.story

import tv.zalbevik.hooked.core.NavigationContext

data class InitializeStory(
    val navigationContext: NavigationContext,
    val objectId: String?,
    val uid: String?,
    val isFromDiscover: Boolean,
    val messageNumber: Int?,
    val time: Int?,
    val fromPreviewPosition: Long?,
    val autoRead: Boolean = false,
    val withAudio: Boolean = false,
    val isPreviousPortrait: Boolean = false,
    val sectionId: String? = null
) : StoryIntent()
