/*
 * Genres offered in the picker, in display order, plus the popular channel's display name.
 */
@file:JvmName("GenreKt")

package tv.zalbevik.hooked.features.feed

val AVAILABLE_GENRES =
    arrayListOf(Genre.ZALBEVIK_CHANNEL, Genre.NEW, Genre.ROMANCE_CHANNEL, Genre.HORROR_CHANNEL,
        Genre.MYSTERY_CHANNEL, Genre.COMEDY_CHANNEL, Genre.SCI_FI__CHANNEL)

const val POPULAR_CHANNEL_NAME = "Popular"
