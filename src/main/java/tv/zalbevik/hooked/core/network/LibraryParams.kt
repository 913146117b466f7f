/*
 * Request body for getWatchLater and getLibrary: limit, userId and skip.
 */
package tv.zalbevik.hooked.core.network

data class LibraryParams(val limit: Int, val userId: String, val skip: Int)
