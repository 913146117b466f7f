package tv.zalbevik.hooked.core.network

/**
 * The stories that a keyword or genre search found.
 */
data class GenreSearchResponse(val stories: ArrayList<NewStory>)
