/*
 * Default image names for incoming, outgoing and non-attributed message bubbles, each paired with
 * a border variant, all mutable.
 */
package com.solbemex.storystylesheet

data class BubbleImages(
    var incoming: String = "bubble_incoming_tail",
    var incomingBorder: String = "bubble_incoming_border_tail",
    var outgoing: String = "bubble_outgoing_tail",
    var outgoingBorder: String = "bubble_outgoing_border_tail",
    var nonAttributed: String = "bubble_non_attributed",
    var nonAttributedBorder: String = "bubble_non_attributed_border"
)
