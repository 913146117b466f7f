/*
 * Field-free singleton intent; every ReaderScrollUp reference is the same object.
 */
package tv.zalbevik.hooked.features.story

object ReaderScrollUp : StoryIntent()
