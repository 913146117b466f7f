/*
 * Stateless singleton StoryState, so every use refers to the same single instance.
 */
package tv.zalbevik.hooked.features.story

object ShowRateUs : StoryState()
