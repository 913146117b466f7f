/*
 * Field-free singleton StoryState rather than an intent, unlike the other Resume objects.
 */
package tv.zalbevik.hooked.features.story

object ResumeAfterPaywallClosed : StoryState()
