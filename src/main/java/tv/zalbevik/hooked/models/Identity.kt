/*
 * Plain record of id, uid and version, embedded in each Character.
 */
package tv.zalbevik.hooked.models

data class Identity(
    val id: String,
    val uid: String,
    val version: Int
)
