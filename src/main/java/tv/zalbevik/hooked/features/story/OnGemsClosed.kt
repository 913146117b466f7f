/*
 * A singleton StoryIntent with no payload, so it is compared by identity.
 */
package tv.zalbevik.hooked.features.story

object OnGemsClosed : StoryIntent()
