/*
 * Response carrying a list of Config entries, typed as a Result subclass.
 */
package tv.zalbevik.hooked.core.network

data class ConfigResponse(
    val configuration: List<Config>
): Result()
