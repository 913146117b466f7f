/*
 * Field-free singleton intent; it carries no content to share, only its type.
 */
package tv.zalbevik.hooked.features.story

object ShareClick : StoryIntent()
