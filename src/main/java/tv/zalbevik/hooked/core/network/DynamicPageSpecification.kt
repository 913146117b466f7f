package tv.zalbevik.hooked.core.network

/**
 * A page of a list: at most limit items after the item last.
 */
data class DynamicPageSpecification(val limit: Int, val last: String? = null)
