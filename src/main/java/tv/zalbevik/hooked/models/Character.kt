/*
 * Holds a character's id, name, optional main flag, optional picture URL and its Identity.
 */
package tv.zalbevik.hooked.models

data class Character(
    val id: String,
    val name: String,
    val main: Boolean?,
    val pictureUrl: String?,
    val identity: Identity
)
