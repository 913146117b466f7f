/*
 * Holds exactly two Story objects, named scary and romantic, as one value.
 */
package tv.zalbevik.hooked.core.network

import tv.zalbevik.hooked.models.Story

data class TextIntroStories(val scary: Story, val romantic: Story)
