/*
 * Carries a single required invitation identifier and nothing else.
 */
package tv.zalbevik.hooked.core.network

data class RedeemParams(
    val invitationIdentifier: String
)
