/*
 * Email is required; password and facebookAccessToken are nullable with no defaults, so callers
 * must pass both.
 */
package tv.zalbevik.hooked.core.network

data class RegisterParams(
    val email: String,
    val password: String?,
    val facebookAccessToken: String?
)
