/*
 * StoryState wrapping one Orientation value; as a data class, instances with the same orientation
 * compare equal.
 */
package tv.zalbevik.hooked.features.story

data class OrientationState(val orientation: Orientation) : StoryState()
