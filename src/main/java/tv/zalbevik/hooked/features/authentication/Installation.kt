/*
 * Server installation record; handleInstallation stores its id and installationId in preferences.
 */
package tv.zalbevik.hooked.features.authentication

data class Installation(
    val id: String,
    val installationId: String,
    val attachedUserId: String?,
    val appsFlyerUID: String?,
    val idfa: String?
)
