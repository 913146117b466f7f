/*
 * Wraps a list of Config values as a Result subtype, so it can be returned wherever a Result is
 * expected.
 */
package tv.zalbevik.hooked.core.network

data class ConfigResult(val configurations: List<Config>): Result()
