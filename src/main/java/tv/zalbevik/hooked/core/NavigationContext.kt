/*
 * Enumerates four navigation origins: discover, search, channel, and anything else.
 */
package tv.zalbevik.hooked.core

enum class NavigationContext {
    DISCOVER,
    SEARCH,
    CHANNEL,
    OTHER
}
