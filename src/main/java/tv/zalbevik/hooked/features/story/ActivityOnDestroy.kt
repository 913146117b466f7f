/*
 * A singleton StoryIntent with no data, so one shared instance serves every send.
 */
package tv.zalbevik.hooked.features.story

object ActivityOnDestroy : StoryIntent()
