/*
 * Holds a single date value as the iso string.
 */
package tv.zalbevik.hooked.features.authentication

data class LastSeenDate(val iso: String)
