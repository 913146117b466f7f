/*
 * Body for markStoryAsRead that names the story's object id.
 */
package tv.zalbevik.hooked.core.network

data class MarkStoryParams(val storyObjectId: String)
