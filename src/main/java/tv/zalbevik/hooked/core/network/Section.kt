/*
 * Holds one section of stories together with its title, IDs and a raw layout string, and turns
 * that string into a DiscoverTemplate. The template is not stored; it is worked out again each
 * time the property is read.
 */
package tv.zalbevik.hooked.core.network

import tv.zalbevik.hooked.features.discover.DiscoverTemplate

data class Section(
	val sectionId: String,
	val layout: String,
	val title: String,
	val stories: List<NewStory>,
	val analyticsId: String) {
	val template: DiscoverTemplate
		get() {
		// Matches layout against each template's templateName in turn, using case-sensitive string
		// equality, so an unknown or differently cased value such as "grid" falls back to
		// HORIZONTAL_SMALL.
		return when(layout) {
			DiscoverTemplate.OFFSET.templateName -> DiscoverTemplate.OFFSET
			DiscoverTemplate.HERO_CAROUSEL.templateName -> DiscoverTemplate.HERO_CAROUSEL
			DiscoverTemplate.HORIZONTAL_SMALL.templateName -> DiscoverTemplate.HORIZONTAL_SMALL
			DiscoverTemplate.HORIZONTAL_MEDIUM.templateName -> DiscoverTemplate.HORIZONTAL_MEDIUM
			DiscoverTemplate.HORIZONTAL_SMALL_LANDSCAPE.templateName -> DiscoverTemplate.HORIZONTAL_SMALL_LANDSCAPE
			else -> DiscoverTemplate.HORIZONTAL_SMALL
		}
	}
}
