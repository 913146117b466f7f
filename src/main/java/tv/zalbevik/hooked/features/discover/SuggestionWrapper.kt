/*
 * One suggestion entry holding a display name, an id, and two flags that mark title or genre
 * entries.
 */
package tv.zalbevik.hooked.features.discover

data class SuggestionWrapper(
    val name: String,
    val id: String,
    val isTitle: Boolean,
    val isGenre: Boolean
)
