/*
 * Enumerates the feed channels the user can pick between, pairing each channel code with the
 * string, drawable and color resources used to show it. GenresFragment lists a fixed subset of
 * these, highlights the one matching the stored channel code and filters entries by title. The
 * filterUnreadStories flag is false only for NEW and TEST__CHANNEL.
 */
package tv.zalbevik.hooked.features.feed

import tv.zalbevik.hooked.R

/**
 * Every Int here is an Android resource id, not a literal value: title is a string, backRes and
 * backgroundImg are drawables, fontColor is a color.
 */
enum class Genre(
    val code: String,
    val title: Int,
    val backRes: Int,
    val fontColor: Int,
    val filterUnreadStories: Boolean,
    val backgroundImg: Int
) {
    /**
     * The only entry titled genre_popular; GenresFragment keeps it while dropping any other genre
     * with that title.
     */
    ZALBEVIK_CHANNEL(
        code = "zalbevik_android", title = R.string.genre_popular,
        backRes = R.drawable.genre_1, fontColor = R.color.font_genre_1,
        filterUnreadStories = true, backgroundImg = R.drawable.genre_next_up_mystery
    ),
    /**
     * Reuses the mystery background image, like ZALBEVIK_CHANNEL and MYSTERY_CHANNEL.
     */
    NEW(
        code = "new", title = R.string.genre_new,
        backRes = R.drawable.genre_3, fontColor = R.color.font_genre_3,
        filterUnreadStories = false, backgroundImg = R.drawable.genre_next_up_mystery
    ),
    ROMANCE_CHANNEL(
        code = "romance_android", title = R.string.genre_romance,
        backRes = R.drawable.genre_2, fontColor = R.color.font_genre_2,
        filterUnreadStories = true, backgroundImg = R.drawable.genre_next_up_romance
    ),
    HORROR_CHANNEL(
        code = "horror_android", title = R.string.genre_horror,
        backRes = R.drawable.genre_4, fontColor = R.color.font_genre_4,
        filterUnreadStories = true, backgroundImg = R.drawable.genre_next_up_horror
    ),
    MYSTERY_CHANNEL(
        code = "mystery_android", title = R.string.genre_mystery,
        backRes = R.drawable.genre_6, fontColor = R.color.font_genre_6,
        filterUnreadStories = true, backgroundImg = R.drawable.genre_next_up_mystery
    ),
    COMEDY_CHANNEL(
        code = "comedy_android", title = R.string.genre_comedy,
        backRes = R.drawable.genre_9, fontColor = R.color.font_genre_9,
        filterUnreadStories = true, backgroundImg = R.drawable.genre_next_up_comedy
    ),
    SCI_FI__CHANNEL(
        code = "scifi_android", title = R.string.genre_sci_fi,
        backRes = R.drawable.genre_10, fontColor = R.color.font_genre_10,
        filterUnreadStories = true, backgroundImg = R.drawable.genre_next_up_scifi
    ),

    /**
     * Absent from AVAILABLE_GENRES, so the picker never lists it; it shares the sci-fi drawables
     * and colors.
     */
    TEST__CHANNEL(
        code = "test_stories", title = R.string.genre_test,
        backRes = R.drawable.genre_10, fontColor = R.color.font_genre_10,
        filterUnreadStories = false, backgroundImg = R.drawable.genre_next_up_scifi
    )

}
