/*
 * Authentication response holding a single result string, as a Result subtype.
 */
package tv.zalbevik.hooked.core.network

data class AuthResult(
    val result: String
): Result()
