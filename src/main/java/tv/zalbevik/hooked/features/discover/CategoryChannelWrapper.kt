/*
 * Pairs an entry kind with an optional Channel, which is null by default.
 */
package tv.zalbevik.hooked.features.discover

data class CategoryChannelWrapper(
    val type: Category,
    val channel: Channel? = null
)
