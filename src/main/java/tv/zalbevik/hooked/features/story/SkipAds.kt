/*
 * Story intent with no payload; as an object it has exactly one instance.
 */
package tv.zalbevik.hooked.features.story

object SkipAds : StoryIntent()
