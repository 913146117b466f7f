/*
 * Author name data with first, last and full name as separate strings.
 */
package tv.zalbevik.hooked.core.network

data class Author(
    val firstName: String,
    val lastName: String,
    val fullName: String
)
