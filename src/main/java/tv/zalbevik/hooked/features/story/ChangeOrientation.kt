/*
 * A StoryIntent data class wrapping one Orientation value, and equality follows that value.
 */
package tv.zalbevik.hooked.features.story

data class ChangeOrientation(val orientation: Orientation) : StoryIntent()
