/*
 * Field-free singleton StoryState; every ShowInteractiveDialog reference is the same object.
 */
package tv.zalbevik.hooked.features.story

object ShowInteractiveDialog : StoryState()
