package com.solbemex.storystylesheet

/**
 * How text is capitalized.
 */
enum class TextCase {
    /**
     * Reordering these constants changes their ordinal() values and natural ordering.
     */
    DONT_CAPITALIZE,
    ALWAYS_CAPITALIZE,
    DESCENT_CAPITALIZE
}
