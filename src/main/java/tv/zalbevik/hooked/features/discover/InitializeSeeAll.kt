/*
 * A DiscoverIntent carrying a section's title, id and layout strings.
 */
package tv.zalbevik.hooked.features.discover

data class InitializeSeeAll(
    val sectionTitle: String,
    val sectionId: String,
    val layout: String
): DiscoverIntent()
