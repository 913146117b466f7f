/*
 * Lists three library sections, each pairing a display title with a section key string.
 */
package tv.zalbevik.hooked.features.account

enum class LibraryType(val title: String, val section: String) {
    CONTINUE("Continue Watching", "in_progress"),
    WATCH_AGAIN("Watch Again", "watch_again"),
    LATER("For Later", "for_later")
}
