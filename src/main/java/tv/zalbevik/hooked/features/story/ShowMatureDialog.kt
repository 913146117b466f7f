/*
 * Field-free singleton StoryState; every ShowMatureDialog reference is the same object.
 */
package tv.zalbevik.hooked.features.story

object ShowMatureDialog : StoryState()
