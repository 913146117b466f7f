package tv.zalbevik.hooked.core.network

/**
 * One configuration key and its value, as text.
 */
data class Config(val key: String, val value: String)
