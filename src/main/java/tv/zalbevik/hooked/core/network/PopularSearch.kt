/*
 * Pairs a story identifier with its title; both strings are required.
 */
package tv.zalbevik.hooked.core.network

data class PopularSearch(
    val storyId: String,
    val title: String
)
