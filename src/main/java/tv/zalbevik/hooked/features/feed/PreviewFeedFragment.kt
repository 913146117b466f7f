package tv.zalbevik.hooked.features.feed

/**
 * A const val can be used in when branches and annotations.
 */
const val ACTIVITY_OPEN_STORY = 303
