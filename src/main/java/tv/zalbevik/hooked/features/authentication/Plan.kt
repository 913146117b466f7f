/*
 * Holds a price, its currency, a billing interval and an interval count.
 */
package tv.zalbevik.hooked.features.authentication

data class Plan(
    val price: Double,
    val currency: String,
    val interval: String,
    val intervalCount: Int
)
