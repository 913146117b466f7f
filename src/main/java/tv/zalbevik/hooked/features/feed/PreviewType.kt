/*
 * Lists three preview kinds, each carrying a fixed integer value.
 */
package tv.zalbevik.hooked.features.feed

enum class PreviewType(val value: Int) {
    TOP(0),
    TEXT(11),
    VIDEO(12)
}
