/*
 * A DiscoverIntent naming a section id and a last story id.
 */
package tv.zalbevik.hooked.features.discover

data class Paginate(
    val sectionId: String,
    val lastStoryId: String
): DiscoverIntent()
