/*
 * Parameters for a currently-reading lookup: uids, userId, and skip and limit values.
 */
package tv.zalbevik.hooked.core.network

data class CurrentlyReadingParams(
    val uids: List<String>,
    val limit: Int,
    val userId: String,
    val skip: Int
)
