/*
 * Wraps a single NewStory as the only field of a response.
 */
package tv.zalbevik.hooked.core.network

data class StoryResponse(val story: NewStory)
