/*
 * State that carries the story the profile screen should open next.
 */
package tv.zalbevik.hooked.features.account

import tv.zalbevik.hooked.models.Story

data class OpenStory(val story: Story) : ProfileState()
