/*
 * Field-free singleton intent; every ResumeAfterFeedback reference is the same object.
 */
package tv.zalbevik.hooked.features.story

object ResumeAfterFeedback : StoryIntent()
