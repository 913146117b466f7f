/*
 * Names product kinds, each with a key and the group number that Product.groupId is compared
 * against.
 */
package tv.zalbevik.hooked.features.paywall

enum class ProductType(val type: String, val group: Int) {
    MONTHLY_ONLY("monthly", 8),
    MONTHLY_ONLY_3DT("monthly_3dt", 10),
    LUKE("luke", 6)
}
