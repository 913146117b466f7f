/*
 * A StoryIntent data class with one Boolean flag, isRestrictedContent, which is fixed when the
 * object is built.
 */
package tv.zalbevik.hooked.features.story

data class OnPaywallClosed(val isRestrictedContent: Boolean) : StoryIntent()
