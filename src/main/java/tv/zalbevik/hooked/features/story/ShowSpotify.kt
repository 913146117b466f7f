/*
 * Stateless singleton StoryState; with no fields, it is equal only to itself.
 */
package tv.zalbevik.hooked.features.story

object ShowSpotify : StoryState()
