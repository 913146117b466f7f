/*
 * Discover intent that asks to switch to the given Channel.
 */
package tv.zalbevik.hooked.features.discover

data class ChangeDiscoverGenre(
    val channel: Channel
) : DiscoverIntent()
