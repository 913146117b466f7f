/*
 * A DiscoverState with no fields, held as one shared object.
 */
package tv.zalbevik.hooked.features.discover

object Loading: DiscoverState()
