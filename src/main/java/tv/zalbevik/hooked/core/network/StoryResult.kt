/*
 * Result subtype that carries exactly one Story model and nothing else.
 */
package tv.zalbevik.hooked.core.network

import tv.zalbevik.hooked.models.Story

data class StoryResult(val story: Story): Result()
