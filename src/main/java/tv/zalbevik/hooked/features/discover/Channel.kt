/*
 * Defines the genre channels and the ordered list of channels on offer. Each channel has a code, a
 * title string, artwork, a font colour, a flag for filtering unread stories, and a background
 * image. Every code is lowercase, so it matches the lowercased code that SequenceTesting compares
 * against.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.R

/**
 * Same text as the genreId value that SequenceTesting treats as having no specific channel.
 */
const val POPULAR_CHANNEL_NAME = "Popular"

/**
 * Holds every Channel entry exactly once, in declaration order.
 */
val AVAILABLE_CHANNELS: ArrayList<Channel> = arrayListOf(
  Channel.ZALBEVIK_CHANNEL,
  Channel.LOVE_AS_DEEP_CHANNEL,
  Channel.NEW,
  Channel.ROMANCE_CHANNEL,
  Channel.HORROR_CHANNEL,
  Channel.MYSTERY_CHANNEL,
  Channel.COMEDY_CHANNEL,
  Channel.SCI_FI__CHANNEL,
)

/**
 * filterUnreadStories is false only for the first three entries.
 */
enum class Channel(
    val code: String,
    val title: Int,
    val backRes: Int,
    val fontColor: Int,
    val filterUnreadStories: Boolean,
    val backgroundImg: Int
) {
    ZALBEVIK_CHANNEL("zalbevik", R.string.genre_popular, R.drawable.genre_1, R.color.font_genre_1, false, R.drawable.genre_next_up_mystery),
    /**
     * Shares title and artwork with ZALBEVIK_CHANNEL; only code and backgroundImg differ.
     */
    LOVE_AS_DEEP_CHANNEL("love_as_deep", R.string.genre_popular, R.drawable.genre_1, R.color.font_genre_1, false, R.drawable.genre_next_up_romance),
    NEW("new", R.string.genre_new, R.drawable.genre_3, R.color.font_genre_3, false, R.drawable.genre_next_up_mystery),
    ROMANCE_CHANNEL("romance", R.string.genre_romance, R.drawable.genre_2, R.color.font_genre_2, true, R.drawable.genre_next_up_romance),
    HORROR_CHANNEL("horror", R.string.genre_horror, R.drawable.genre_4, R.color.font_genre_4, true, R.drawable.genre_next_up_horror),
    MYSTERY_CHANNEL("mystery", R.string.genre_mystery, R.drawable.genre_6, R.color.font_genre_6, true, R.drawable.genre_next_up_mystery),
    COMEDY_CHANNEL("comedy", R.string.genre_comedy, R.drawable.genre_9, R.color.font_genre_9, true, R.drawable.genre_next_up_comedy),
    SCI_FI__CHANNEL("sci-fi", R.string.genre_sci_fi, R.drawable.genre_10, R.color.font_genre_10, true, R.drawable.genre_next_up_scifi),

}
