/*
 * Login result that carries the session token, as a Result subclass.
 */
package tv.zalbevik.hooked.core.network

data class LoginResponse(val sessionToken: String): Result()
