/*
 * Field-free singleton StoryState; it holds no error details, only its type.
 */
package tv.zalbevik.hooked.features.story

object ReaderErrorState : StoryState()
