/*
 * A DiscoverState carrying a section title, id and layout string.
 */
package tv.zalbevik.hooked.features.discover

data class OpenSeeAll(
    val sectionTitle: String,
    val sectionId: String,
    val layout: String
): DiscoverState()
