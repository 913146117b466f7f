/*
 * Reports a single success flag as a subclass of Result.
 */
package tv.zalbevik.hooked.core.network

data class SimpleResult(val success: Boolean) : Result()
