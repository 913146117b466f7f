/*
 * Story kinds, each paired with a lowercase label string.
 */
package tv.zalbevik.hooked.analytics

enum class StoryType(val type: String) {
    TEXT("text"), VIDEO("video")
}
