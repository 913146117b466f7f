/*
 * Discover content, held as a list of Section entries.
 */
package tv.zalbevik.hooked.core.network

data class Discover(val sections: List<Section>)
