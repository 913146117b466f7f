/*
 * Carries one lastSeenAt string as a payload.
 */
package tv.zalbevik.hooked.features.authentication

data class LastSeenAtPayload(val lastSeenAt: String)
