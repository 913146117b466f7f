/*
 * Field-free singleton intent with no scroll direction or offset attached.
 */
package tv.zalbevik.hooked.features.story

object ReaderScrolling: StoryIntent()
