/*
 * Carries a single option, force, which stays false unless the caller passes true.
 */
package tv.zalbevik.hooked.core.network

data class ConfigParams(val force: Boolean = false)
