/*
 * Profile intent for a chosen story, answered with OpenStory for it.
 */
package tv.zalbevik.hooked.features.account

import tv.zalbevik.hooked.models.Story

data class SelectStory(val story: Story) : ProfileIntent()
