/*
 * Story layouts, each carrying its lowercase, hyphenated string form.
 */
package com.solbemex.storystylesheet

enum class StoryLayout(val layout: String) {
    NORMAL("normal"),
    LEFT_RIGHT("left-right"),
    DZUMA("dzuma")
}
