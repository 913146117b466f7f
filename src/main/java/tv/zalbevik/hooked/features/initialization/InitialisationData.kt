/*
 * Holds optional initialisation values; every field defaults to null, so callers pass only what
 * they have.
 */
package tv.zalbevik.hooked.features.initialization

data class InitialisationData(
    val deeplinkUid: String? = null,
    val messageNumber: Int? = null,
    val time: Int? = null,
    val sequenceChannel: String? = null,
    val sequenceLanguage: String? = null,
    val insightUid: String? = null,
)
