/*
 * Carries a single exists flag as a subclass of Result.
 */
package tv.zalbevik.hooked.core.network

data class VerifyEmailResult(val exists: Boolean) : Result()
