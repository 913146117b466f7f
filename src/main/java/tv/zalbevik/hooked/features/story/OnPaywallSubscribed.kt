/*
 * Defines OnPaywallSubscribed as a field-free singleton StoryIntent, matched by identity or type.
 */
package tv.zalbevik.hooked.features.story

object OnPaywallSubscribed : StoryIntent()
