package tv.zalbevik.hooked.features.discover

/**
 * A DiscoverIntent with no fields, held as a single object.
 */
object Initialize: DiscoverIntent()
