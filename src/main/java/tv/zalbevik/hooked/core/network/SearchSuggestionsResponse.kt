/*
 * Groups a list of PopularSearch entries with a list of GenreSuggestion entries.
 */
package tv.zalbevik.hooked.core.network

data class SearchSuggestionsResponse(val popularSearches: List<PopularSearch>, val genres: List<GenreSuggestion>)
