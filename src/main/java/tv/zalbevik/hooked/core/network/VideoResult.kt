/*
 * Wraps one Video so it can be passed anywhere a Result is expected.
 */
package tv.zalbevik.hooked.core.network

data class VideoResult(
    val video: Video
) : Result()
