/*
 * Three layout kinds with no attached string, unlike StoryLayout's values.
 */
package com.solbemex.storystylesheet

enum class LayoutType {
    DZUMA,
    LEFT_RIGHT,
    NORMAL
}
