package tv.zalbevik.hooked.features.discover

/**
 * A DiscoverState with no fields, one instance serving every use.
 */
object Ignore: DiscoverState()
