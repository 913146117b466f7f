/*
 * Wraps a list of Story objects in a subclass of Result.
 */
package tv.zalbevik.hooked.core.network

import tv.zalbevik.hooked.models.Story

data class SearchResult(val stories: List<Story>) : Result()
