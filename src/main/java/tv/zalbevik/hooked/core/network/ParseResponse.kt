/*
 * Wraps exactly one result, whose type must be a subclass of the sealed Result.
 */
package tv.zalbevik.hooked.core.network

data class ParseResponse<R : Result>(
    val result: R
)
