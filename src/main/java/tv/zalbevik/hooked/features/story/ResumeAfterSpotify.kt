/*
 * Field-free singleton intent; every ResumeAfterSpotify reference is the same object.
 */
package tv.zalbevik.hooked.features.story

object ResumeAfterSpotify : StoryIntent()
