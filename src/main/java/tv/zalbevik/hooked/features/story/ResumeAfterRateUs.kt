/*
 * Field-free singleton intent; every ResumeAfterRateUs reference is the same object.
 */
package tv.zalbevik.hooked.features.story

object ResumeAfterRateUs : StoryIntent()
