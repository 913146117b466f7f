package tv.zalbevik.hooked.core.network

/**
 * The genre of a story.
 */
data class Genre(val id: String?, val name: String)
