package tv.zalbevik.hooked.features.story.reader

/**
 * The same 100 ms that SlowerLinearLayoutManager uses for each smooth scroll.
 */
private const val FIXED_TIME_FOR_SMOOTH_SCROLL: Int = 100
