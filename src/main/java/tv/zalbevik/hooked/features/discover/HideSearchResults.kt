package tv.zalbevik.hooked.features.discover

/**
 * A DiscoverState with no fields, held as one shared object.
 */
object HideSearchResults: DiscoverState()
