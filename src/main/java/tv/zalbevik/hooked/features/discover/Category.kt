/*
 * Kinds of menu entry, each tagged with an integer value.
 */
package tv.zalbevik.hooked.features.discover

enum class Category(val value: Int) {
    CHANNEL(1),
    SEARCH(2),
    PRIVACY(3),
    HELP(3),
    DEBUG_SETTINGS(4),
}
