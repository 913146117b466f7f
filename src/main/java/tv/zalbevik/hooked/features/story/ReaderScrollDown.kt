/*
 * Field-free singleton intent; every ReaderScrollDown reference is the same object.
 */
package tv.zalbevik.hooked.features.story

object ReaderScrollDown : StoryIntent()
