/*
 * Data holder with a single language string field.
 */
package tv.zalbevik.hooked.core.network

data class LanguageParams(
    val language: String
)
