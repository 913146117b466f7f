/*
 * Intent carrying an optional season index; OpenEpisodes() defaults it to null, and two such
 * instances compare equal.
 */
package tv.zalbevik.hooked.features.story

data class OpenEpisodes(val seasonIndex: Int? = null) : StoryIntent()
