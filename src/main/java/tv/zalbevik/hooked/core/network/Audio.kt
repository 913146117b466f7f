/*
 * Audio data: sound file URL, synchronization string and a chargeable index.
 */
package tv.zalbevik.hooked.core.network

data class Audio(
    val soundFileUrl: String,
    val synchronizationData: String,
    val chargeableIndex: Int
)
