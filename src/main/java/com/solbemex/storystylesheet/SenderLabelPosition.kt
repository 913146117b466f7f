package com.solbemex.storystylesheet

/**
 * Position of the sender label: top, bottom or inside.
 */
enum class SenderLabelPosition {
    /**
     * Reordering these constants changes their ordinal() values and natural ordering.
     */
    TOP,
    BOTTOM,
    INSIDE
}
