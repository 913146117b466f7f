/*
 * Pairs each discover section template name with an integer view type; OFFSET takes 0.
 */
package tv.zalbevik.hooked.features.discover

enum class DiscoverTemplate(val templateName: String, val viewType: Int) {
    HERO_CAROUSEL("HERO_CAROUSEL", 1),
    HORIZONTAL_SMALL("HORIZONTAL_SMALL", 2),
    HORIZONTAL_MEDIUM("HORIZONTAL_MEDIUM", 3),
    HORIZONTAL_SMALL_LANDSCAPE("HORIZONTAL_SMALL_LANDSCAPE", 4),
    OFFSET("OFFSET", 0)
}
