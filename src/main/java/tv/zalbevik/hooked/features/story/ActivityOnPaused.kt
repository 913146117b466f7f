/*
 * A StoryIntent data class holding a nullable message count, so two instances are equal when their
 * counts match.
 */
package tv.zalbevik.hooked.features.story

data class ActivityOnPaused(val messageCount: Int?) : StoryIntent()
