package tv.zalbevik.hooked.core.network

/**
 * A genre offered among the search suggestions.
 */
data class GenreSuggestion(val id: String, val name: String)
