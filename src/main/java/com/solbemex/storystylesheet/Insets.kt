package com.solbemex.storystylesheet

/**
 * Padding on the four sides, in dp, as a stylesheet gives it.
 */
data class Insets(val left: Int, val top: Int, val right: Int, val bottom: Int)
