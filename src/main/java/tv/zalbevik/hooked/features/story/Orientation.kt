/*
 * Enum of the two orientations, each tied to a fixed lowercase string: "portrait" or "landscape".
 */
package tv.zalbevik.hooked.features.story

/**
 * The string property lets a constant be turned into text without relying on the enum name's
 * uppercase spelling.
 */
enum class Orientation(val orientation: String) {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape")
}
