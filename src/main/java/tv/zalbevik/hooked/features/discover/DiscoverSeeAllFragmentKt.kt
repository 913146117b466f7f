/*
 * Bundle keys that DiscoverSeeAllFragment reads to choose section or genre mode.
 */
@file:JvmName("DiscoverSeeAllFragmentKt")

package tv.zalbevik.hooked.features.discover

const val GENRE_ID = "genreId"
const val GENRE_NAME = "genreName"
const val SECTION_ID = "sectionId"
const val SECTION_TITLE = "sectionTitle"
const val SECTION_LAYOUT = "sectionLayout"
