/*
 * Discover state carrying the list of sections to be shown.
 */
package tv.zalbevik.hooked.features.discover

import tv.zalbevik.hooked.core.network.Section

data class ShowDiscover(
    val sections: List<Section>
) : DiscoverState()
