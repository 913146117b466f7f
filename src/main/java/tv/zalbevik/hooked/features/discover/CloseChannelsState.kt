/*
 * A DiscoverState singleton with no data of its own.
 */
package tv.zalbevik.hooked.features.discover

object CloseChannelsState : DiscoverState()
