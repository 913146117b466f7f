/*
 * Request body for creating an installation. timeZone and localeIdentifier default to null, and
 * handleInstallation passes one random UUID as both installationId and androidId.
 */
package tv.zalbevik.hooked.features.authentication

data class CreateInstallationPayload(
    val installationId: String,
    val appName: String,
    val appVersion: String,
    val appId: String,
    val timeZone: String? = null,
    val localeIdentifier: String? = null,
    val deviceType: String,
    val androidId: String,
    val appsFlyerUID: String,
    val deviceToken: String?
)
