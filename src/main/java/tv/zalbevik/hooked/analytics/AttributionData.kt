/*
 * Pairs a media source with a campaign name.
 */
package tv.zalbevik.hooked.analytics

data class AttributionData(
    val mediaSource: String,
    val campaign: String,
) {
    companion object {
        fun organic(): AttributionData {
            // Organic entries use "-" as their campaign.
            return AttributionData("organic", "-")
        }
    }
}
