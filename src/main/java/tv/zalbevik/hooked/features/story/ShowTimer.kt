/*
 * Story state wrapping a single Long timeLeft that cannot be null.
 */
package tv.zalbevik.hooked.features.story

data class ShowTimer(val timeLeft: Long) : StoryState()
