/*
 * Discover intent for a section's see-all tap, with paging and layout data.
 */
package tv.zalbevik.hooked.features.discover

data class ClickSeeAll(val sectionTitle: String, val sectionId: String, val lastId: String, val layout: String)
    : DiscoverIntent()
