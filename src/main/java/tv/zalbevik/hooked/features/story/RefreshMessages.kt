/*
 * Field-free singleton StoryState that carries no list of messages itself.
 */
package tv.zalbevik.hooked.features.story

object RefreshMessages : StoryState()
