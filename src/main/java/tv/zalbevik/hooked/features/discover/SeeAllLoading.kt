/*
 * State object signalling that a see-all list is still loading.
 */
package tv.zalbevik.hooked.features.discover

object SeeAllLoading : DiscoverState()
